/*
 * Contract for a counted, named payload split into header, body and footer.
 */
package com.telmerex.mobile.sdk.model2;

public interface Payload {

    void setPayload(byte[] payload);

    long getCounter();

    byte[] getHeader();

    byte[] getBody();

    byte[] getFooter();

    String getName();
}
