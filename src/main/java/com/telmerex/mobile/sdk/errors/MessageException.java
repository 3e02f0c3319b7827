/*
 * Checked exception that carries only a text description, passed to Exception.
 */
package com.telmerex.mobile.sdk.errors;

public final class MessageException extends Exception {

  public MessageException(final String description) {
    super(description);
  }
}
