package com.telmerex.mobile.sdk.api.types;

/**
 * getLongValue returns a boxed Long, which can be null; check getType before choosing a getter.
 */
public interface NeonFileMetaValue {

    /**
     * @return the value as string
     */
    String getStringValue();

    /**
     * @return the value as long
     */
    Long getLongValue();

    /**
     * @return the value as base 64 binary string
     */
    String getBase64binaryValue();

    /**
     * @return type of value that is stored in instance of NeonFileMetaValue
     */
    NeonFileMetaValueType getType();
}
