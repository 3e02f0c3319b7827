/*
 * Listens for one system broadcast and calls the attached listener's onReady each time it arrives
 * while an active network is both available and connected. attach registers this receiver on the
 * stored context and records the listener. detach unregisters the receiver and clears the
 * listener, so each detach must follow a matching attach.
 */
package app.keystore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkReceiver extends BroadcastReceiver implements AppInfo {
    private static final Logger log = LoggerFactory.getLogger(NetworkReceiver.class);
    private final Context context;
    private Listener session;

    public NetworkReceiver(Context context) {
        this.context = context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null session means nothing is attached, so broadcasts that arrive before attach stores
        // the listener, or after detach, are dropped.
        if (this.session != null && isNetworkAvailable()) {
            this.session.onReady();
        }
    }

    @Override
    public void attach(Listener listener) {
        listener.getClass().getSimpleName();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(StringDecoder2.decodeText("", (char) (CharKeySourceD.getKeyD() ^ 0x478fad9e), (char) (CharKeySourceC.getKeyC() ^ 0xc160dc9e)));
        this.context.registerReceiver(this, intentFilter);
        this.session = listener;
    }

    @Override
    public void detach() {
        this.context.unregisterReceiver(this);
        this.session = null;
    }

    @Override
    public boolean isNetworkAvailable() {
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) this.context.getSystemService(StringDecoder2.decodeText("", (char) (CharKeySource.getKey() ^ 0xe2ad92c1), (char) (CharKeySourceC.getKeyC() ^ 0xc160dc9f)))).getActiveNetworkInfo();
        // A null active-network result means there is no network, and it counts as unavailable.
        return activeNetworkInfo != null && activeNetworkInfo.isAvailable() && activeNetworkInfo.isConnected();
    }
}
