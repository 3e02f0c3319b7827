/*
 * Listens to connectivity broadcasts for the main activity. When mobile or Wi-Fi is connected, it
 * calls the activity's getProperty and setTabMenu(false); otherwise it shows a red
 * network-unavailable prompt. The receiver is built once in the constructor. startMonitor
 * registers it on the activity and stopMonitor unregisters it, so the two are called as a pair, in
 * that order.
 */
package com.seltetor.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.core.content.ContextCompat;

import com.seltetor.R;
import com.seltetor.fragments.MainActivity;
import com.seltetor.widgets.dialogs.Prompt;

public class NetworkManager {

    private MainActivity mainActivity;
    private BroadcastReceiver connectionReceiver;

    public NetworkManager(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
        connectionReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                ConnectivityManager connMgr = (ConnectivityManager)
                        context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo mobNetInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                NetworkInfo wifiNetInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                // Either transport being connected is enough; a null NetworkInfo for a type counts
                // as not connected.
                if ((mobNetInfo != null && mobNetInfo.isConnected()) ||
                    (wifiNetInfo != null && wifiNetInfo.isConnected())) {
                    NetworkManager.this.mainActivity.getProperty();
                    NetworkManager.this.mainActivity.setTabMenu(false);
                } else {
                    Prompt.showRedDialog(context,
                            context.getString(R.string.prompt_info),
                            context.getString(R.string.prompt_network_inavailable));
                }
            }
        };
    }

    public void startMonitor() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // The receiver is registered on the activity, so stopMonitor must unregister it from that
        // same activity.
        this.mainActivity.registerReceiver(connectionReceiver, filter, Context.RECEIVER_EXPORTED);
    }

    public void stopMonitor() {
        if (connectionReceiver != null) {
            mainActivity.unregisterReceiver(connectionReceiver);
        }
    }

}
