/*
 * Reports whether the context holds a runtime permission; 0 is PERMISSION_GRANTED.
 */
package app.keystore;

import android.content.Context;

public class PermissionChecker {
    private PermissionChecker() {
    }

    public static final boolean checkPermission(Context context, String permission) {
        return context.checkSelfPermission(permission) == 0;
    }
}
