/*
 * Final checked exception for secure channel failures; it can be built from a message, from a
 * message with a cause, or from only a cause.
 */
package com.telmerex.mobile.sdk.channel;

public final class SecureChannelException extends Exception {
    public SecureChannelException(String s) {
        super(s);
    }
    
    public SecureChannelException(String s, Throwable cause) {
        super(s, cause);
    }
    
    public SecureChannelException(Throwable cause) {
        super(cause);
    }
}
