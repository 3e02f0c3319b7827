/*
 * DigitalKeyConfig maps code 1 to AssaAbloyVostio and any other code to the first constant.
 */
package com.seltetor.models.DigitalKeys;

public enum DigitalKeyInterfaceApiType {
    DigitalKeyInterfaceApiTypeNone,
    AssaAbloyVostio
}
