/*
 * Supplies the opening GET request of a session run: all constructor arguments go to the base
 * handler, and sendCommand builds a token from the session id and key, then sends it with the
 * access token.
 */
package app.keystore;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;

public class BleReaderSession extends SeosCommandHandler {
    public BleReaderSession(
            String mobileKeyId,
            String endpointId,
            DeviceInfo projectInfo,
            CertificateStore certificateStore,
            SeosSeConnection seSubject,
            MobileKeysCallback callback,
            Store errorReporter
    ) {
        super(mobileKeyId, endpointId, projectInfo, certificateStore, seSubject, callback, errorReporter);
    }

    @Override
    public HttpResponse sendCommand(CertificateStore certificateStore) throws BleException {
        String token = SessionIdentityHelper.getToken(getSessionId(), getSessionKey());
        // The second argument is null here, whereas the later POST steps pass a name.
        return certificateStore.send(token, null, CertificateStore.HttpMethod.GET, getAccessToken());
    }
}
