package com.assaabloy.mobilekeys.api;

import android.content.Context;

import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.hce.NfcParameters;
import com.assaabloy.mobilekeys.api.network.NetworkParameters;

import app.keystore.EndpointHttpClient;
import app.keystore.EventBus;
import app.keystore.MobileKeysImpl;
import app.keystore.NetworkReaderControllerImpl;
import app.keystore.SessionOwner;

/** Entry point of the SDK: initialized once with the application's configuration. */
public class MobileKeysApi {
    private static final MobileKeysApi INSTANCE = new MobileKeysApi();

    private Context context;
    private ApiConfiguration apiConfiguration;
    private ScanConfiguration scanConfiguration;
    private MobileKeys mobileKeys;
    private ReaderConnectionController readerConnectionController;

    public static MobileKeysApi getInstance() {
        return INSTANCE;
    }

    public synchronized void initialize(Context context, ApiConfiguration apiConfiguration,
                                        ScanConfiguration scanConfiguration) {
        this.context = context.getApplicationContext();
        this.apiConfiguration = apiConfiguration;
        this.scanConfiguration = scanConfiguration;
        this.mobileKeys = new MobileKeysImpl(this.context, apiConfiguration);
        this.readerConnectionController = new SessionOwner(this.context, scanConfiguration, new NfcParameters(() -> true, false, 1, 0L, 0),
                new NetworkReaderControllerImpl(new NetworkParameters(EndpointHttpClient.DEFAULT_CONNECT_TIMEOUT, EndpointHttpClient.DEFAULT_READ_TIMEOUT), EventBus.getInstance(this.context)));
    }

    public synchronized boolean isInitialized() {
        return context != null;
    }

    public synchronized MobileKeys getMobileKeys() {
        checkInitialized();
        return mobileKeys;
    }

    public synchronized ReaderConnectionController getReaderConnectionController() {
        checkInitialized();
        return readerConnectionController;
    }

    private void checkInitialized() {
        if (!isInitialized()) {
            throw new IllegalStateException("MobileKeysApi is not initialized");
        }
    }
}
