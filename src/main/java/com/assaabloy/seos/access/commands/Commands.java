package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.domain.SeosInputStream;
import com.assaabloy.seos.access.domain.SeosObject;
import com.assaabloy.seos.access.domain.SeosTag;

import java.io.IOException;

/** Factory of the session commands. */
public final class Commands {
    private Commands() {
    }

    /** GET DATA of the object with the given tag; the response is read as a Seos object. */
    public static Command<SeosObject> getSeosObject(final SeosTag tag) {
        return new Command<SeosObject>() {
            @Override
            public ApduCommand toApdu() {
                return SeosApduFactory.getDataCommand(tag.toBytes());
            }

            @Override
            public SeosObject parse(byte[] responseData) throws IOException {
                return new SeosInputStream(responseData).readObject();
            }
        };
    }
}
