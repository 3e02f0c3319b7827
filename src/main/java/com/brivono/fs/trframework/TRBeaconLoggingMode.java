package com.brivono.fs.trframework;

/**
 * Which broker advertisements are written to the beacon log.
 */
public enum TRBeaconLoggingMode
{
    Off,
    First,
    All
}
