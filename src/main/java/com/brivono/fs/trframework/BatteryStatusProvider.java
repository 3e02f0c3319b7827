package com.brivono.fs.trframework;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.BatteryManager;
import android.provider.Settings;
import android.view.Display;
import android.view.WindowManager;

import java.util.Locale;

/**
 * Provides external information about current device state.
 */
abstract class BatteryStatusProvider {

    /**
     * Gets the current Operating System version.
     *
     * @return OS version name.
     */
    static protected String getOsVersion() {
        // String.valueOf turns a null release value into the text "null" instead of returning
        // null.
        return String.valueOf(android.os.Build.VERSION.RELEASE);
    }

    /**
     * Gets the model name of the current device.
     *
     * @return device model name.
     */
    static protected String getDeviceModel() {
        return android.os.Build.MODEL;
    }

    /**
     * Builds "percent, status, health, plugged" as one comma-separated line, for example "33, ..."
     * when level is 1 of scale 3.
     */
    static String getBatteryStatus(Context context) {
        try {
            StringBuilder result = new StringBuilder();
            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Registering a null receiver for the sticky battery broadcast returns the last such
            // intent without keeping any receiver registered; the result can be null.
            Intent status = context.registerReceiver(null, filter);

            if (status != null) {
                int level = status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = status.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // Casting scale to float keeps the fraction: level 1 of scale 3 gives 33.33, which
                // prints as "33".
                float batteryPct = level * 100 / (float) scale;
                result.append(String.format(Locale.US, "%.0f", batteryPct));

                int chargeStatus = status.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                result.append(", ").append(ArgumentValidator.batteryStatusName(chargeStatus));

                int health = status.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
                result.append(", ").append(ArgumentValidator.batteryHealthName(health));

                int plugged = status.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                result.append(", ").append(ArgumentValidator.connectionTypeName(plugged));
            } else {
                // With no battery intent the result is the literal text "null", not "unknown".
                result.append("null");
            }

            return result.toString();
        } catch (Exception ex) {
            // Any exception is logged and reported as "unknown", so callers always get a non-null
            // string.
            Logger2.log(BatteryStatusProvider.class, "getBatteryStatus", "", ex);
            return "unknown";
        }
    }

    static protected String getAndroidId(Context context) {
        // Unlike the other getters here, nothing is caught and there is no fallback to "unknown".
        String androidId =
                Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        return androidId;
    }

    /**
     * Gets current screen size of the primary display.
     *
     * @return screen size in X by Y format or Unknown.
     */
    static protected String getScreenSize(Context context) {
        try {
            // A missing window service or display throws here and ends in "unknown".
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            int height = size.y;

            return String.format(Locale.US, "%dx%d", width, height);
        } catch (Exception ex) {
            Logger2.logWarning(BatteryStatusProvider.class, "getScreenSize", ex);
        }

        return "unknown";
    }

    /**
     * Gets the current running application's name.
     *
     * @param context the application context.
     * @return current package name or Unknown.
     */
    static protected String getAppName(Context context) {
        try {
            return context.getPackageName();
        } catch (Exception ex) {
            Logger2.logWarning(BatteryStatusProvider.class, "getAppName", ex);
        }

        return "unknown";
    }

    /**
     * Gets the current running application's version.
     *
     * @param context the application context.
     * @return version name or Unknown.
     */
    static protected String getAppVersion(Context context) {
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);

            // versionName can be null, and that null is returned as is rather than "unknown".
            return info.versionName;
        } catch (Exception ex) {
            Logger2.logWarning(BatteryStatusProvider.class, "getAppVersion", ex);
        }

        return "unknown";
    }
}
