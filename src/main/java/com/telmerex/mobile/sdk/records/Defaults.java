/*
 * Package-level defaults: UNKNOWN for both the push provider and the OS type.
 */
package com.telmerex.mobile.sdk.records;

import com.telmerex.mobile.sdk.file.OsType;
import com.telmerex.mobile.sdk.file.PushProvider;

public abstract class Defaults {
    final static PushProvider defaultState = PushProvider.UNKNOWN;
    final static OsType defaultMode   = OsType.UNKNOWN;
}
