/*
 * Unchecked exception that carries only a message string.
 */
package app.keystore;

public class SecureChannelException extends RuntimeException {

  public SecureChannelException(String message) {
    super(message);
  }

}
