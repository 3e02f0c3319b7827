package com.assaabloy.mobilekeys.api.network;

import android.net.Uri;

/** Opens readers over the network. */
public interface NetworkReaderController {
    NetworkParameters networkConfiguration();

    void openNetworkReader(Uri readerConnectionUri);

    boolean openNetworkReaderSynchronous(Uri readerConnectionUri);
}
