package com.brivono.fs.trframework;

/**
 * Decides what the scanner does with an advertising peripheral.
 */
interface UUPeripheralFilter
{
    enum Result
    {
        /** Report the peripheral. */
        Discover,
        /** Skip this advertisement only. */
        IgnoreOnce,
        /** Skip the peripheral until the ignore list is cleared. */
        IgnoreForever
    }

    Result a(UUPeripheral peripheral);
}
