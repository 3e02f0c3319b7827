/*
 * Static helper that ends the current Android process.
 */
package app.keystore;

public final class TamperGuard {

    private TamperGuard() {
    }

    // Kills the current process.
    public static void terminateProcess() {
        // Targets its own process ID.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
