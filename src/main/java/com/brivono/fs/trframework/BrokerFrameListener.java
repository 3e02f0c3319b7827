package com.brivono.fs.trframework;

/**
 * Receives the result code and the plain frame of a broker reply.
 */
interface BrokerFrameListener
{
    void onFrame(int result, byte[] frame);
}
