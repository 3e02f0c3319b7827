package app.keystore;

import android.content.Context;

import com.assaabloy.mobilekeys.api.ble.util.UuidPair;

import java.util.Map;

public class SessionFactory {
    public BleSession create(Context context, BleDeviceHandle ble, Map<Integer, UuidPair> map, ConnectionParams connectionParams, ConnectionPolicy target, ConnectionPolicy.Callback callback) {
        return new BleSessionImpl(context, ble, map, connectionParams, target, callback);
    }
}
