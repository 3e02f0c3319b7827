package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.ApduCommand;

import java.io.IOException;

/** A command of a Seos session: the APDU it sends and how its response is read. */
public interface Command<S> {
    ApduCommand toApdu();

    /** Reads the response data of a successful response; null when there is none. */
    S parse(byte[] responseData) throws IOException;
}
