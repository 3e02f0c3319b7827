package com.telmerex.mobile.sdk.lcconnection;

/**
 * Status codes sent as replies for lc commands<br>
 * <p>
 * 0: ok <br>
 * 1: default error <br>
 * 2: operation not supported / unknown<br>
 * 3: wrong API version<br>
 * 4: parameter missing or bad<br>
 * 100s: file related<br>
 */
public enum StatusCode {
   SUCCESS(0),
   GENERAL_ERROR(1),
   UNKNOWN_OPERATION(2),
   WRONG_API_VERSION(3),
   INVALID_PARAMETER(4),
   FILE_NOT_FOUND(100),
   FILE_LOCKED_FOR_WRITING(101),
   FILE_SAVE_ERROR(102),
   FILE_WRONG_PRECONDITION(103),
   INVALID_MAIN_OR_SUBFILE_USAGE(104);

   private int value;

   /**
    * These numbers are sent as "code" in responses, so changing one changes what clients receive.
    */
   StatusCode(int statusCode) {
      this.value = statusCode;
   }

   public int getValue() {
      return value;
   }
}
