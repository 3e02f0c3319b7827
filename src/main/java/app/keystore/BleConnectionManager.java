package app.keystore;

import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.assaabloy.mobilekeys.api.ble.BleSupportHelper;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * connection manager class for BLE device, responsible for connecting to device.
 */
public abstract class BleConnectionManager {
    private final static Logger LOG = LoggerFactory.getLogger(BleConnectionManager.class);

    private final BleDeviceHandle handler;
    private final Context context;
    private final AdvertiseConfig retryPolicy;
    private final GattController gattController;

    private boolean connectInProgress = false;

    private final Runnable connectTask;
    private final Runnable permissionCheckTask;
    private final ScanEnvironment settings;

    public BleConnectionManager(BleDeviceHandle handler, Context context, AdvertiseConfig retryPolicy, ScanEnvironment settings, GattController gattController) {
        this.handler = handler;
        this.context = context;
        this.retryPolicy = retryPolicy;
        this.gattController = gattController;
        this.settings = settings;

        connectTask = new ConnectTask();
        permissionCheckTask = new PermissionCheckTask();
    }

    // runs doConnect and clears the in-progress flag afterwards
    private final class ConnectTask implements Runnable {
        @Override
        public void run() {
            try {
                doConnect();

            } catch (Exception exception) {
                // failures are ignored, the flag is cleared below
            }

            connectInProgress = false;
        }
    }

    // once ready, stores isAutoConnect() as the in-progress flag; otherwise reschedules itself,
    // ten times slower while the BLE permission is missing
    private final class PermissionCheckTask implements Runnable {
        @Override
        public void run() {
            if (isReadyToConnect()) {
                connectInProgress = isAutoConnect();
                return;
            }

            boolean hasPerm = BleSupportHelper.hasBlePermission(context, settings.bluetoothMode());

            if (!hasPerm) {
                scheduleConnect(retryPolicy.getScanTimeoutMillis() * 10L);
                return;
            }

            scheduleConnect(retryPolicy.getScanTimeoutMillis());
        }
    }

    //try to connect device
    public abstract boolean doConnect();

    //schedule the permission check immediately
    public void connectNow() {
        scheduleConnect(0);
    }

    //disconnect gatt
    public void disconnectGatt() {
        gattController.disconnect();
    }

    public Context getContext() {
        return context;
    }

    public void closeGatt() {
        gattController.close();
    }

    public abstract boolean isReadyToConnect();

    public synchronized boolean isConnectInProgress() {
        return connectInProgress;
    }

    // post the permission check task after the given delay
    public void scheduleConnect(long delay) {
        handler.postDelayed(permissionCheckTask, delay);
    }

    public void clearGattCache() {
        gattController.clearCache();
    }

    public void resetGatt() {
        gattController.reset();
    }

    public abstract boolean isAutoConnect();

    //cancel currently connect and re-connect again
    public void restartConnection() {
        resetTasks();
        connectNow();
    }

    public void unregisterGatt() {
        gattController.unregister();
    }

    public BluetoothManager getBluetoothManager() {
        return (BluetoothManager) context.getSystemService(StringDecoder2.decode("", (char) (CharKeySourceD.nextKey() ^ 0x478fad57), (char) (XorKeyC.nextKeyPart() ^ 0xb619717c), (char) (CharKeySourceD.nextKey() ^ 0x478fad1f)));
    }

    //drop the pending permission check and run the connect task
    public void cancelPendingTasks() {
        handler.cancel(permissionCheckTask);
        handler.post(connectTask);
    }

    //cancel pending tasks
    public void resetTasks() {
        cancelPendingTasks();
    }

    public AdvertiseConfig getRetryPolicy() {
        return retryPolicy;
    }

    // schedule the permission check immediately
    public void startConnecting() {
        scheduleConnect(0);
    }

    /** The advertiser of a BLE peripheral controller, over the controller's GATT server. */
    public static BleConnectionManager initReceiverRegistry(Context context, BleDeviceHandle handle, AdvertiseConfig settings,
            ScanConfiguration configuration, BleReaderController controller) {
        return new BleAdvertiser(context, handle, settings, new ScanEnvironment.Of(configuration), controller);
    }

    public void refreshGatt() {
        gattController.refresh();
    }
}
