package com.assaabloy.mobilekeys.api.ble;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.assaabloy.mobilekeys.api.MobileKeysApi;

import app.keystore.HandlerTaskQueue;
import app.keystore.KeyStoreHolder;
import app.keystore.ModeChangeAction;
import app.keystore.ReaderController;

/** The service BLE scanning runs in; in the foreground when started with a notification. */
public class BleScanService extends Service {
    private static final String EXTRA_NOTIFICATION = "notification";
    private static final int NOTIFICATION_ID = 0x5CA1;

    private ScanConfiguration configuration;
    private ReaderController controller;

    public static void startScanning(Context context) {
        context.startService(new Intent(context, BleScanService.class));
    }

    public static void startForegroundScanning(Context context, Notification notification) {
        Intent intent = new Intent(context, BleScanService.class).putExtra(EXTRA_NOTIFICATION, notification);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static void stopScanning(Context context) {
        context.stopService(new Intent(context, BleScanService.class));
    }

    /** Starts the SDK's reader controller in the configured Bluetooth mode (a central scans for readers). */
    @Override
    public void onCreate() {
        super.onCreate();
        MobileKeysApi api = MobileKeysApi.getInstance();
        configuration = api.getReaderConnectionController().getScanConfiguration();
        controller = new ReaderController(this, configuration, new ServiceQueue(), api.getMobileKeys());
        controller.reinitialize();
    }

    @Override
    public void onDestroy() {
        controller.applyMode(configuration.bluetoothMode(), false);
        super.onDestroy();
    }

    @Override
    @SuppressWarnings("deprecation")
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = intent == null ? null : (Notification) intent.getParcelableExtra(EXTRA_NOTIFICATION);
        if (notification != null) {
            startForeground(NOTIFICATION_ID, notification);
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** The service's task queue: the controllers' work runs on the main looper, in order. */
    private static final class ServiceQueue extends HandlerTaskQueue implements KeyStoreHolder {
        private ModeChangeAction modeListener;

        ServiceQueue() {
            handler = new Handler(Looper.getMainLooper());
        }

        @Override
        public boolean isIdle() {
            return handler.getLooper().getQueue().isIdle();
        }

        @Override
        public void enqueue(Object task) {
            post((Runnable) task);
        }

        @Override
        public void registerModeListener(ModeChangeAction listener) {
            modeListener = listener;
        }

        @Override
        public void onStop() {
            if (modeListener != null) {
                modeListener.onStopped();
            }
        }
    }
}
