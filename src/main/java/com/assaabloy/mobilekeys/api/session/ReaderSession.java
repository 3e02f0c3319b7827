package com.assaabloy.mobilekeys.api.session;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;

/** A session in which a reader's command APDUs are processed by the credential. */
public interface ReaderSession extends SessionBase {
    ApduResult process(ApduCommand command);
}
