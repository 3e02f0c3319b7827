package app.keystore;

/** The thread (a Handler's looper) that runs a BLE component's work, in order. */
public interface BleDeviceHandle {
    boolean runOrPostAtFront(Runnable runnable);

    boolean stop();

    boolean isStopped();

    boolean stopWith(Runnable runnable);

    boolean post(Runnable runnable);

    boolean postDelayed(Runnable runnable, long delayMillis);

    boolean isOnLooperThread();

    boolean replaceDelayed(Runnable runnable, long delayMillis);

    boolean cancel(Runnable runnable);

    boolean replace(Runnable runnable);

    boolean replaceAtFront(Runnable runnable);
}
