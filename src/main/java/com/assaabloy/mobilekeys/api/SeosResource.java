package com.assaabloy.mobilekeys.api;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;

import java.io.Closeable;

/** A transport delivering a reader's command APDUs and taking back the responses. */
public interface SeosResource extends Closeable {
    void open() throws SeosResourceException;

    /** The next command from the reader, or null when the reader is done. */
    ApduCommand read() throws SeosResourceException;

    void write(ApduResult result) throws SeosResourceException;
}
