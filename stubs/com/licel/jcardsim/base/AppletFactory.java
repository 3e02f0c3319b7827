package com.licel.jcardsim.base;

/**
 * Stand-in for jCardSim's applet factory, which jcardsim 3.0.6.0 (the release served by Maven Central) does not have:
 * creates an applet instance from its install parameters (the bArray, bOffset, bLength of Applet.install).
 */
@FunctionalInterface
public interface AppletFactory {
    Object createApplet(byte[] bArray, short bOffset, byte bLength);
}
