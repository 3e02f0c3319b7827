package app.keystore;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.EndpointInfo;
import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.MobileKeysApiErrorCode;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.tsm.Environment;
import com.assaabloy.seos.access.SessionException;

import com.assaabloy.mobilekeys.api.ble.BleSessionReport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

/**
 * The SDK object behind {@link MobileKeys}: runs the endpoint jobs (invitation redeeming, property update, server
 * commands, readbacks) one at a time off the main thread and reports each to its callback on the main thread.
 */
public class MobileKeysImpl implements MobileKeys, MobileKeysProvider, BleMobileKeys, ConnectionCallbackProvider,
        SeosReaderChannel.SecureElementSource {
    private final Context context;
    private final ApiConfiguration configuration;
    private final DeviceInfo deviceInfo;
    private final Store store = new EventLogger();
    private final Environment environment = Constants.fromCode(Constants.PRODUCTION);
    private final Queue<KeyInfo2> requestQueue = new ConcurrentLinkedQueue<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Executor mainThread = new Handler(Looper.getMainLooper())::post;
    private SeosSeConnection connection;
    private CertificateStore httpClient;
    private final ConnectionHandle connectionHandle = new ConnectionHandle();
    /** Hears about the reader sessions (BLE and NFC) and logs them. */
    private final ResponseWrapper.Listener sessionListener = new ResponseWrapper.Listener() {
        private final Logger logger = LoggerFactory.getLogger(MobileKeysImpl.class);

        @Override
        public void onSessionStarted() {
            logger.debug("reader session started");
        }

        @Override
        public void onSessionCompleted() {
            logger.debug("reader session completed");
        }

        @Override
        public void onSessionReport(BleSessionReport report, long timeoutMillis) {
            logger.debug("reader session {}", report);
        }
    };

    public MobileKeysImpl(Context context, ApiConfiguration configuration) {
        this.context = context;
        this.configuration = configuration;
        this.deviceInfo = new DevicePreferences(context);
    }

    /** The endpoint server's client, made on first use (plain HTTP only where the configured URL is http:). */
    private synchronized CertificateStore httpClient() {
        if (httpClient == null) {
            httpClient = new EndpointHttpClient(Constants.environments(), EndpointHttpClient.DEFAULT_CONNECT_TIMEOUT,
                    EndpointHttpClient.DEFAULT_READ_TIMEOUT, EndpointHttpClient.DEFAULT_WRITE_TIMEOUT,
                    environment.url().startsWith("http:"));
        }
        return httpClient;
    }

    /** The Seos applet on the SDK's card, opened on first use (its vault lives in the encrypted preferences). */
    private synchronized SeosSeConnection connection() {
        if (connection == null) {
            connection = new SeosSeConnection(new SecureElementConnectionFactory(context).openConnection(store),
                    () -> new KeyStoreMigrator(context).migrate());
        }
        return connection;
    }

    private EndpointInfo readEndpointInfo() {
        try {
            return new SessionEndpointLoader(connection(), deviceInfo, null).loadEndpointInfo();
        } catch (SessionException e) {
            throw new ApiException(InternalErrorCode.SECURE_ELEMENT_ERROR, e);
        }
    }

    private ApiSettingsProvider settings() {
        return new ApiSettingsProvider(readEndpointInfo(), deviceInfo, configuration, connection());
    }

    private static MobileKeysException failure(Exception e) {
        return new MobileKeysException(e.getMessage(), MobileKeysApiErrorCode.INTERNAL_ERROR, e, null);
    }

    /** Builds the job on the worker thread, runs it there and hands its outcome to the main thread. */
    private void start(MobileKeysCallback callback, Supplier<SessionFactory2> job) {
        worker.execute(() -> {
            try {
                new SessionStarter(job.get(), mainThread).run();
            } catch (Exception | LinkageError e) {
                ApiException failure = e instanceof ApiException ? (ApiException) e : new ApiException(InternalErrorCode.INTERNAL_ERROR, e);
                mainThread.execute(new CallbackRunner(new ErrorResult(callback, failure)));
            }
        });
    }

    @Override
    public void applicationStartup(MobileKeysCallback callback) {
        start(callback, () -> {
            connection();
            return new SessionFactory2() {
                @Override
                public SetupHandler execute() {
                    return new ErrorResult(callback);
                }
            };
        });
    }

    @Override
    public void endpointSetup(MobileKeysCallback callback, String invitationCode) {
        start(callback, () -> new InvitationRedeemer(requestQueue, environment, httpClient(), invitationCode, callback,
                settings(), store, deviceInfo));
    }

    @Override
    public void endpointUpdate(MobileKeysCallback callback) {
        start(callback, () -> {
            ApiSettingsProvider settings = settings();
            EndpointInfo endpoint = settings.getEndpointInfo();
            return new ChainSelector(Arrays.asList(
                    new SetupExecutor(httpClient(), callback, settings),
                    new BleReaderSession(endpoint.getDirectDownloadURL(), endpoint.getSeosId(), deviceInfo, httpClient(),
                            connection(), callback, store),
                    new SessionProvider(connection(), callback)));
        });
    }

    @Override
    public boolean isEndpointSetupComplete() throws MobileKeysException {
        return getEndpointInfo().isPersonalized();
    }

    @Override
    public List<MobileKey> listMobileKeys() throws MobileKeysException {
        try {
            return new MobileKeyLoader(connection()).loadKeys();
        } catch (Exception e) { // also the checked ones the secure element rethrows undeclared
            throw failure(e);
        }
    }

    @Override
    public EndpointInfo getEndpointInfo() throws MobileKeysException {
        try {
            return readEndpointInfo();
        } catch (Exception e) { // also the checked ones the secure element rethrows undeclared
            throw failure(e);
        }
    }

    @Override
    public ConnectionHandle connectionHandle() {
        return connectionHandle;
    }

    @Override
    public ResponseWrapper.Listener getEventSource() {
        return sessionListener;
    }

    @Override
    public ResponseWrapper.Listener responseHandler() {
        return sessionListener;
    }

    @Override
    public Store store() {
        return store;
    }

    @Override
    public ResponseWrapper.Listener connectionCallback() {
        return sessionListener;
    }

    @Override
    public SeosSeConnection seosConnection() {
        return connection();
    }
}
