/*
 * Holds a one-byte status and an optional payload, set directly, split from raw bytes, or mapped
 * from an integer status word; equality and hashing compare status and payload contents.
 */
package app.keystore;

import java.util.Arrays;

public class ApduResponse2 {
  public static final byte STATUS_NONE = (byte) -1;
  public static final byte STATUS_1 = (byte) 1;
  public static final byte STATUS_2 = (byte) 2;
  public static final byte STATUS_3 = (byte) 3;
  public static final byte STATUS_4 = (byte) 4;
  public static final byte STATUS_5 = (byte) 5;
  public static final byte STATUS_6 = (byte) 6;
  public static final byte STATUS_7 = (byte) 7;
  private final byte statusCode;
  private byte[] payload;

  public ApduResponse2(byte status) {
    this.statusCode = status;
    this.payload = null;
  }

  public ApduResponse2(byte statusCombined, byte[] responsePayload) {
    this.statusCode = statusCombined;
    this.payload = responsePayload;
  }

  /**
   * First byte becomes the status, the rest the payload: {4, 9, 8} gives status 4 and payload {9,
   * 8}; null or empty input gives STATUS_NONE and an empty payload.
   */
  public ApduResponse2(byte[] data) {
    this.statusCode = extractStatus(data);
    this.payload = extractPayload(data);
  }

  private byte extractStatus(byte[] raw) {
    return raw != null && raw.length > 0 ? raw[0] : STATUS_NONE;
  }

  private byte[] extractPayload(byte[] raw) {
    byte[] output = new byte[0];

    if (raw != null && raw.length > 1) {
      output = new byte[raw.length - 1];

      int outIndex = 0;
      for (int i = 1; i < raw.length; i++) {
        output[outIndex++] = raw[i];
      }
    }

    return output;
  }

  public static ApduResponse2 fromSw(int swValue) {
    ApduResponse2 response;
    // Only exactly 36864 (0x9000) maps to STATUS_1; any other value maps to STATUS_2.
    if (swValue == 36864) {
      response = new ApduResponse2(STATUS_1);
    } else {
      response = new ApduResponse2(STATUS_2);
    }
    return response;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (other == null || ApduResponse2.class != other.getClass()) return false;
    ApduResponse2 responseCast = (ApduResponse2) other;
    if (statusCode != responseCast.statusCode) return false;
    // A null payload differs from an empty one, so a status-only instance never equals one parsed
    // from a lone status byte.
    return Arrays.equals(payload, responseCast.payload);
  }

  @Override
  public int hashCode() {
    int result = statusCode;
    result = 31 * result + Arrays.hashCode(payload);
    return result;
  }

  public byte[] getPayload() {
    return payload;
  }

  public boolean isRetryable() {
    // True for statuses 4, 5 and 6 only.
    return statusCode <= STATUS_6 && statusCode >= STATUS_4;
  }

  public byte getStatusCode() {
    return statusCode;
  }

  public void setPayload(byte[] bytePayload) {
    this.payload = bytePayload;
  }

}
