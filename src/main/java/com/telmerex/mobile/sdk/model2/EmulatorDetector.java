/*
 * Reports whether the app runs on an emulator by testing fixed Build properties against prefixes
 * and substrings; nothing is cached, so each call reads the properties again.
 */
package com.telmerex.mobile.sdk.model2;

import android.os.Build;

public abstract class EmulatorDetector {

    public final static boolean isEmulator() {
        // The tests are joined with OR, so one match is enough; only the first test needs two
        // properties, BRAND and DEVICE, to both start with the prefix, and every comparison is
        // case-sensitive.
        return (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) ||
                (Build.FINGERPRINT.startsWith("generic")) ||
                (Build.FINGERPRINT.startsWith("unknown")) ||
                (Build.HARDWARE.contains("goldfish")) ||
                (Build.HARDWARE.contains("ranchu")) ||
                (Build.MODEL.contains("google_sdk")) ||
                (Build.MODEL.contains("Emulator")) ||
                (Build.MODEL.contains("Android SDK built for x86")) ||
                (Build.MANUFACTURER.contains("Genymotion")) ||
                ((Build.PRODUCT.contains("sdk_google")) ||
                Build.PRODUCT.contains("google_sdk") ||
                Build.PRODUCT.contains("sdk") ||
                Build.PRODUCT.contains("sdk_x86") ||
                Build.PRODUCT.contains("sdk_gphone64_arm64") ||
                Build.PRODUCT.contains("vbox86p") ||
                Build.PRODUCT.contains("emulator") ||
                Build.PRODUCT.contains("simulator"));
    }
}
