/*
 * Process-wide static flag, false until enable() sets it.
 */
package app.keystore;

public class GlobalFlags {
    public static boolean enabled = false;

    private GlobalFlags() {
    }

    public static void enable() {
        enabled = true;
    }
}
