/*
 * Builds the GATT connector by passing every argument unchanged to a new BleGattClient, which
 * callers see only as a BaseGattConnector.
 */
package app.keystore;

import android.content.Context;

import com.assaabloy.mobilekeys.api.ble.util.UuidPair;

import java.util.Map;

public class SessionFactory {
    public BaseGattConnector create(Context context, BleDeviceHandle ble, Map<Integer, UuidPair> map, BleConnectionParameters connectionParams, ConnectionPolicy target, ConnectionPolicy.Listener callback) {
        return new BleGattClient(context, ble, map, connectionParams, target, callback);
    }
}
