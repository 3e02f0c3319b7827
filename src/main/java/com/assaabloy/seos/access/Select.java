package com.assaabloy.seos.access;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.domain.Oid;

/** Which application data file a session selects after the applet. */
public final class Select {
    private final Oid adf;

    private Select(Oid adf) {
        this.adf = adf;
    }

    /** Selects the ADF named by the OID. */
    public static Select extendedSelectAdf(Oid adf) {
        return new Select(adf);
    }

    /** Selects the applet only, without an ADF. */
    public static Select selectEmptySeos() {
        return new Select(null);
    }

    /** The selection command for the keyset's key reference, or null when only the applet is selected. */
    public ApduCommand command(byte keyReference) {
        if (adf == null) {
            return null;
        }
        return SeosApduFactory.selectAdfCommand(keyReference, new byte[][] {adf.seosData()});
    }
}
