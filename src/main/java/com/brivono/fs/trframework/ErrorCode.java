/*
 * Enumerates failure kinds, each holding a private numeric code; codes run 1 to 6, then 8.
 */
package com.brivono.fs.trframework;

enum ErrorCode
{
    Timeout(1),
    NotConnected(2),
    OperationFailed(3),
    ConnectionFailed(4),
    Disconnected(5),
    InvalidParam(6),
    InsufficientResources(8);

    private int code;
    private ErrorCode(int code)
    {
        this.code = code;
    }
}
