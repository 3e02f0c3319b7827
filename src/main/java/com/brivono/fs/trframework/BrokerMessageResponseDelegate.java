package com.brivono.fs.trframework;

/**
 * Receives the result code and the parsed reply of a broker command.
 */
interface BrokerMessageResponseDelegate
{
    void onComplete(int result, Object response);
}
