/*
 * Loads the stored mobile keys through MobileKeyLoader and runs a ReadbackSession for each key
 * that has a non-empty readback URL. Each key's exception is caught, so one failing key does not
 * stop the rest.
 */
package app.keystore;

import com.assaabloy.mobilekeys.api.MobileKey;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReadbackUpdater {

    private static final Logger logger = LoggerFactory.getLogger(ReadbackUpdater.class);

    private final SeosSeConnection deviceInfoStore;

    public ReadbackUpdater(SeosSeConnection deviceInfoSource) {
        this.deviceInfoStore = deviceInfoSource;
    }

    private void sendReadbacks(List<MobileKey> keys) {
        for (MobileKey key : keys) {
            try {
                String readbackURL = key.getReadbackURL();
                if (readbackURL != null && readbackURL.length() > 0) {
                    ReadbackSession readbackSession = new ReadbackSession(deviceInfoStore, key.getExternalId(), key.getIdentifier().value());
                    readbackSession.runReadback(readbackURL);
                }
            } catch (Exception ex) {
                key.getIdentifier().value();
            }
        }
    }

    /**
     * Synchronized, so overlapping syncs on one instance run one at a time; a failure while
     * loading keys ends the sync quietly.
     */
    public synchronized void syncReadbacks() {
        try {
            List<MobileKey> keys = new MobileKeyLoader(deviceInfoStore).loadKeys();
            sendReadbacks(keys);
        } catch (Exception ex) {
            // failures are ignored
        }
    }

}
