/*
 * Reads power state from the system PowerManager for this app and device.
 */
package app.keystore;

import android.content.Context;
import android.os.PowerManager;

public final class PowerUtils {
    private PowerUtils() {
    }

    public static boolean isBatteryOptimized(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // True while the package is not exempt from battery optimizations, so Doze limits still
        // apply to it.
        return !powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    public static boolean isInteractive(Context context) {
        return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isInteractive();
    }

}
