/*
 * Builds the start and stop intents for Alv2Service from application code. The constructor throws
 * IllegalArgumentException when SignatureVerifier rejects the serial key, and every intent carries
 * that serial because the service checks it again. The short overloads use the service's own
 * defaults: -70 and -65 for the thresholds and a 10000 timeout.
 */
package com.zallania.alv2core.ble;

import android.content.Context;
import android.content.Intent;

public class Alv2ServiceStart {
    private String serialKey = "";
    private Context context = null;

    public Alv2ServiceStart(Context context, String serialKey) {
        this.serialKey = serialKey;
        this.context = context;

        if (false == SignatureVerifier.verifySignature(serialKey))
            throw new IllegalArgumentException("Invalid SerialKey");
    }

    /**
     * Starts with startForegroundService, which the service honours by calling startForeground in
     * onStartCommand.
     */
    private void _startService(Intent intent)
    {
        context.startForegroundService(intent);
    }

    public void startAuth(long storeKeyId)
    {
        startAuth(storeKeyId, -70, -65, 10000);
    }

    public void startAuth(long storeKeyId, int rssiTh, int commonRssiTh, int timeout)
    {
        Intent intent = new Intent();
        intent.setClassName(this.context.getApplicationContext(), "com.zallania.alv2core.ble.Alv2Service");
        intent.setAction("action_auth");

        intent.putExtra("ext_key_id", storeKeyId);
        intent.putExtra("ext_rssi_th", rssiTh);
        intent.putExtra("ext_common_rssi_th", commonRssiTh);
        intent.putExtra("ext_scan_timeout", timeout);
        intent.putExtra("ext_serial", this.serialKey);

        _startService(intent);
    }

    public void startRecv(long exRoom)
    {
        startRecv(exRoom, -70, 10000 );
    }

    public void startRecv(long exRoom, int rssiTh, int timeout)
    {
        Intent intent = new Intent();
        intent.setClassName(this.context.getApplicationContext(), "com.zallania.alv2core.ble.Alv2Service");
        intent.setAction("action_recv");

        intent.putExtra("ext_rssi_th", rssiTh);
        intent.putExtra("ext_scan_timeout", timeout);
        intent.putExtra("ext_recv_room", exRoom);
        intent.putExtra("ext_serial", this.serialKey);

        _startService(intent);
    }

    /**
     * Sends action_scan_stop through startService, which Android allows only when starting a
     * service from the background is permitted, so it is meant for a service that is already
     * running.
     */
    public void stopService()
    {
        Intent intent = new Intent();
        intent.setClassName( this.context.getApplicationContext(), "com.zallania.alv2core.ble.Alv2Service");
        intent.setAction("action_scan_stop");
        intent.putExtra("ext_serial", this.serialKey);
        context.startService(intent);
    }
}
