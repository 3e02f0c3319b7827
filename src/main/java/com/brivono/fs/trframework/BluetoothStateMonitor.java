package com.brivono.fs.trframework;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import java.util.ArrayList;

/**
 * Tells its callbacks when the Bluetooth adapter changes state and when the phone enters or leaves idle mode.
 */
class BluetoothStateMonitor extends BroadcastReceiver
{
    interface BluetoothStateCallback
    {
        void onBluetoothStateChanged(Integer bluetoothState);

        void onIdleModeChanged(boolean isModeActive);
    }

    private final ArrayList<BluetoothStateCallback> callbacks = new ArrayList<>();

    BluetoothStateMonitor(Context context)
    {
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
        context.registerReceiver(this, filter);
    }

    void registerCallback(BluetoothStateCallback callback)
    {
        synchronized (callbacks)
        {
            callbacks.add(callback);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        ArrayList<BluetoothStateCallback> list;
        synchronized (callbacks)
        {
            list = new ArrayList<>(callbacks);
        }
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction()))
        {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            for (BluetoothStateCallback callback : list)
            {
                callback.onBluetoothStateChanged(state);
            }
        }
        else if (PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED.equals(intent.getAction()))
        {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            boolean idle = pm != null && pm.isDeviceIdleMode();
            for (BluetoothStateCallback callback : list)
            {
                callback.onIdleModeChanged(idle);
            }
        }
    }
}
