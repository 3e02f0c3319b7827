package com.brivono.fs.trframework;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * A broadcast receiver for passive scan results.
 * <p>
 * If a bluetooth scanner cannot be obtained from the framework, a request for a framework
 * instance is broadcast locally.
 */
public class DKPassiveScanReceiver extends BleScanReceiver {


    /**
     * Sent only within the app through LocalBroadcastManager. Failures are logged, never thrown.
     */
    private void notifyFrameworkNull(Context context) {
        try {
            Intent intent = new Intent("com.onity.directkey.framework.notification.NEED_FRAMEWORK_INSTANCE");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } catch (Exception ex) {
            Logger2.logException(DKPassiveScanReceiver.class, "notifyFrameworkNull", ex);
        }
    }

    /**
     * Still returns null after requesting a framework, because the broadcast is handled
     * asynchronously.
     */
    @Override
    protected UUBluetoothScanner getScanner(Context context) {
        UUBluetoothScanner scanner = TRFramework.getBluetoothScanner();
        if (scanner == null) {
            notifyFrameworkNull(context);
        }

        return scanner;
    }
}
