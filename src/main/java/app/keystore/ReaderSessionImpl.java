package app.keystore;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.StatusWord;
import java.io.IOException;

/** A reader session on an applet of the secure element: the reader's APDUs go to the selected applet. */
public class ReaderSessionImpl implements ReaderSession {
    private final SecureElementConnection connection;
    private boolean open;

    public ReaderSessionImpl(SecureElementConnection connection, byte[] aid, boolean preselected) throws IOException {
        this.connection = connection;
        if (!connection.isConnectionOpen()) {
            connection.open();
        }
        if (!preselected) {
            ApduResult selected = connection.select(aid);
            if (!selected.isValidStatus()) {
                connection.close();
                throw new IOException("Applet selection failed: " + selected.status());
            }
        }
        open = true;
    }

    @Override
    public ApduResult process(ApduCommand command) {
        if (!open) {
            return new ApduResult(StatusWord.UNKNOWN.toBytes());
        }
        try {
            return connection.send(command);
        } catch (IOException e) {
            return new ApduResult(StatusWord.UNKNOWN.toBytes());
        }
    }

    @Override
    public boolean isSessionOpen() {
        return open;
    }

    @Override
    public void close() {
        if (open) {
            open = false;
            connection.close();
        }
    }
}
