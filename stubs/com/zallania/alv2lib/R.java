package com.zallania.alv2lib;

/**
 * Stand-in for the R class of the Miwa "alv2lib" AAR, which is not in the commit: its two
 * notification strings are app resources (src/main/res/values/alv2_strings.xml), so its ids are
 * the app's final ids, as the Android Gradle plugin gives a library's R.
 */
public final class R {
    public static final class string {
        public static final int ble_notify_title = com.seltetor.R.string.ble_notify_title;
        public static final int ble_notify_message = com.seltetor.R.string.ble_notify_message;
    }
}
