/*
 * Reports build and device conditions; the emulator check always returns false.
 */
package app.keystore;

import android.content.Context;

public final class DebugChecks {
    private DebugChecks() {
    }

    public static boolean isEmulator() {
        return false;
    }

    public static boolean isDebuggable(Context context) {
        // Bit value 2 is ApplicationInfo.FLAG_DEBUGGABLE.
        return (context.getApplicationInfo().flags & 2) != 0;
    }
}
