/*
 * Runnable that shows its message as a short Toast with the service as context; run it on a thread
 * with a Looper.
 */
package com.zallania.alv2core.ble;

import android.widget.Toast;

class ShowToastTask implements Runnable {

    final SppBleService service;
    final String message;

    ShowToastTask(SppBleService service, String message) {
        this.service = service;
        this.message = message;
    }

    @Override
    public void run() {
        Toast.makeText(service, message, Toast.LENGTH_SHORT).show();
    }
}
