package com.brivono.fs.trframework;

/**
 * Receives a prepared broker command, or the error code that stopped its preparation.
 */
interface PrepareCommandDelegate
{
    void onComplete(int result, BrokerCommand command);
}
