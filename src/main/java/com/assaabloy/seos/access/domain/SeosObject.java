package com.assaabloy.seos.access.domain;

/** A tagged value read from or written to the Seos applet. */
public interface SeosObject {
    SeosTag seosTag();

    byte[] seosData();
}
