/*
 * Checked exception wrapping an SdkStatus2 for file operations; getStatus only delegates to
 * SdkException2.
 */
package com.telmerex.mobile.sdk.files;

import com.telmerex.mobile.sdk.model2.SdkException2;
import com.telmerex.mobile.sdk.model2.SdkStatus2;

public class FileException extends SdkException2 {

  public FileException(final SdkStatus2 status) {
    super(status);
  }

  @Override
  public SdkStatus2 getStatus() {
    return super.getStatus();
  }
}
