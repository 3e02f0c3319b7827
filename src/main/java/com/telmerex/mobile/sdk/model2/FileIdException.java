package com.telmerex.mobile.sdk.model2;

/** The FileIdException is thrown if errors occur in the conversion of a file identifier. */
public final class FileIdException extends Exception {

    /** Constructor to create object with embedded message.
     * @param message Text to be returned on calling method
     */
    public FileIdException(String message) {
        super(message);
    }

    /** Constructor wraps another exception.
     * Carries the original exception as embedded object
     * @param message Text to be returned on calling method
     * @param cause Embedded exception,  can be retrieved from calling method
     */
    public FileIdException(String message, Throwable cause) {
        // The cause is kept and can be read back through getCause.
        super(message, cause);
    }

    /** Constructor to wrap another exception.
     * The message text is taken from the embedded exception.
     * This message text can be retrieved calling Throwable.getLocalizedMessage().
     * @param cause Embedded exception
     */
    public FileIdException(Throwable cause) {
        // With only a cause, Throwable builds the message from cause.toString().
        super(cause);
    }
}
