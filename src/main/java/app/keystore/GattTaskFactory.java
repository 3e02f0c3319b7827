package app.keystore;

import android.content.Context;

/**
 * creates new task for handling device GATT services
 */
public class GattTaskFactory {

    // initialize and return gatt server manager
    public BaseGattServer createGattTask(final BleDeviceHandle bleDeviceHandle, Context context,
                                            SessionController sessionController, AdvertiseConfig bleSettings) {
        return new GattServerManager(bleDeviceHandle, context, sessionController, bleSettings);
    }
}
