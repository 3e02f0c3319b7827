/*
 * Storage exception carrying an SdkStatus2, declared by every Storage method except the two
 * database selectors.
 */
package com.telmerex.mobile.sdk.storage2;

import com.telmerex.mobile.sdk.model2.SdkException2;
import com.telmerex.mobile.sdk.model2.SdkStatus2;

public class DbStore extends SdkException2 {
   public DbStore(SdkStatus2 status) {
      super(status);
   }

   @Override
   public SdkStatus2 getStatus() {
      return super.getStatus();
   }
}
