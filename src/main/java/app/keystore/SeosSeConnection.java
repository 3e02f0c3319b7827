/*
 * Wraps a SecureElementConnection and a SeosConnection built over it to reach the Seos applet.
 * Every public operation except removeVault first runs migrationStep.execute(). openSession,
 * executeOfflineScript and openReaderSession then wait until the connection can be opened and
 * select the applet. They close the connection on failure, and executeOfflineScript also closes it
 * on success. setRetryTiming changes the wait used by later calls.
 */
package app.keystore;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.secureelement.AsynchronousUninstallParameters;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnectionException;
import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.seos.access.SeosConnection;
import com.assaabloy.seos.access.SeosOfflineScriptExecutor;
import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.SessionException;
import com.assaabloy.seos.access.SessionParameters;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.util.SeosConstants;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Open channel to the Seos applet on the secure element.
 */
public class SeosSeConnection {

    private static final int DEFAULT_TIMEOUT_MS = 2000;
    private static final int DEFAULT_RETRY_MS = 20;

    private static final Logger LOG = LoggerFactory.getLogger(SeosSeConnection.class);

    /**
     * Passed to waitForConnection on each call; only setRetryTiming changes it.
     */
    private int retryIntervalMs = DEFAULT_RETRY_MS;
    private int timeoutMs = DEFAULT_TIMEOUT_MS;

    private final SecureElementConnection connection;
    private final SeosConnection seosConnection;

    /**
     * Run at the start of every operation except removeVault, before any wait or select.
     */
    private MigrationStep migrationStep;

    public SeosSeConnection(SecureElementConnection connection, MigrationStep migrationStep) {
        this.connection = connection;
        this.seosConnection = new SeosConnection(connection);
        this.migrationStep = migrationStep;
    }

    public boolean removeVault() {
        return connection.removeVault();
    }

    /**
     * The parameters shadow the fields and are local copies, so the decrement below never changes
     * the stored timeout. With 2000 ms and 20 ms the loop checks up to 100 times, about two
     * seconds, before throwing SDK_BUSY. Because the loop is do-while, a timeout of zero or less
     * still gets one check, and a retry interval of zero never reduces the remaining time.
     */
    public void waitForConnection(SecureElementConnection connection, int timeoutMs, int retryIntervalMs) {
        do {
            // The check and the open happen under the connection's lock, so two callers on this
            // object cannot both find it closed and open it.
            synchronized (connection) {
                if (!connection.isConnectionOpen()) {
                    connection.open();
                    return; // connected
                }
            }

            try {
                Thread.sleep(retryIntervalMs);
            } catch (InterruptedException e) {
                // keep retrying until the timeout is used up
            }

            // Time is counted in whole retry intervals, so time spent blocked on the lock is not
            // deducted.
            timeoutMs -= retryIntervalMs;
        } while (timeoutMs > 0);

        throw new ApiException(
                InternalErrorCode.SDK_BUSY,
                StringDecoder.decodeTriple("",
                        (char) (PrimaryKeySource.primaryKey() ^ 0xe2ad92f6),
                        (char) (SecondaryKeySource.secondaryKey() ^ 0x478fadce),
                        (char) (TertiaryKeySource.tertiaryKey() ^ 0xc160dc9e))
        );
    }

    public Session openSession(SessionParameters parameters) throws SessionException {
        // Runs before any wait, so it executes even when the wait later times out.
        migrationStep.execute();

        waitForConnection(connection, timeoutMs, retryIntervalMs);
        try {
            connection.select(SeosConstants.getSeosAppletAid(), false);

            Session session = seosConnection.establishSession(parameters);

            // Returns the session wrapped together with the connection rather than the bare
            // session.
            return new GuardedSession(connection, session);
        } catch (SessionException e) {
            // Closes the connection and rethrows the same exception, so callers see the session
            // error unchanged.
            connection.close();
            throw e;
        } catch (IOException e) {
            connection.close();
            // Wraps the I/O failure as SecureElementConnectionException and keeps it as the cause.
            throw new SecureElementConnectionException(
                    StringDecoder.decodeTriple("",
                            (char) (SecondaryKeySource.secondaryKey() ^ 0x478fad96),
                            (char) (PrimaryKeySource.primaryKey() ^ 0xe2ad925f),
                            (char) (QuaternaryKeySource.quaternaryKey() ^ 0xb6197166)), e);
        }
    }

    /**
     * Does not wait for or select the connection; any exception from the uninstall becomes FAILED
     * instead of propagating.
     */
    public SecureElementConnection.UninstallResult uninstall(AsynchronousUninstallParameters params) {
        migrationStep.execute();
        try {
            return connection.uninstall(params);
        } catch (Exception e) {
            return SecureElementConnection.UninstallResult.FAILED;
        }
    }

    public OfflineScriptResult executeOfflineScript(ApduCodec commands) {
        migrationStep.execute();

        waitForConnection(connection, timeoutMs, retryIntervalMs);
        List<ApduResult> results;
        try {
            connection.select(getSeosAppletAid(), false);

            // Runs the codec's commands in order on the selected applet and collects one
            // ApduResult for each command the executor returns.
            results = new SeosOfflineScriptExecutor(connection).execute(commands.getCommands());
        } catch (IOException e) {
            throw new ApiException(InternalErrorCode.SECURE_ELEMENT_ERROR, e,
                    StringDecoder.decodePair("",
                            (char) (PrimaryKeySource.primaryKey() ^ 0xe2ad9203),
                            (char) (PrimaryKeySource.primaryKey() ^ 0xe2ad92d8)));
        } finally {
            // The connection is closed on success as well, so the results are wrapped only after
            // it is closed and must not need it.
            connection.close();
        }
        return new OfflineScriptResult(results);
    }

    public byte[] getSeosAppletAid() {
        return SeosConstants.getSeosAppletAid();
    }

    /**
     * Opens the connection and hands it to ReaderSessionImpl along with the ADF AID and the
     * preselection flag. On success the connection is left open, since nothing here closes it.
     */
    public ReaderSession openReaderSession(byte[] seAdfAid, boolean readersConfigObjectsPreselected) {

        migrationStep.execute();

        waitForConnection(connection, timeoutMs, retryIntervalMs);
        try {
            ReaderSession session = new ReaderSessionImpl(connection, seAdfAid, readersConfigObjectsPreselected);

            return session;
        } catch (IOException e) {
            connection.close();
            // An I/O failure while building the reader session closes the connection and is
            // rethrown wrapped, with the original as its cause.
            throw new SecureElementConnectionException(
                    StringDecoder.decodeTriple("",
                            (char) (PrimaryKeySource.primaryKey() ^ 0xe2ad92bd),
                            (char) (PrimaryKeySource.primaryKey() ^ 0xe2ad926c),
                            (char) (QuaternaryKeySource.quaternaryKey() ^ 0xb6197163)), e);
        }
    }

    /**
     * Sets the timing used while waiting for the connection to become free.
     *
     * @param retryInterval in milliseconds
     * @param timeout       total wait in milliseconds
     */
    public void setRetryTiming(int retryInterval, int timeout) {
        // No range check is made; the values take effect on the next wait, not on one already
        // running.
        this.retryIntervalMs = retryInterval;
        this.timeoutMs = timeout;
    }

}
