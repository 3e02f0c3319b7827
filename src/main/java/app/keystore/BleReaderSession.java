package app.keystore;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;

public class BleReaderSession extends ReaderSessionBase {
    public BleReaderSession(
            String mobileKeyId,
            String endpointId,
            ProjectInfo projectInfo,
            CertificateStore certificateStore,
            SeosSeConnection seSubject,
            MobileKeysCallback callback,
            ErrorReporter errorReporter
    ) {
        super(mobileKeyId, endpointId, projectInfo, certificateStore, seSubject, callback, errorReporter);
    }

    @Override
    public ServerResponse sendCommand(CertificateStore certificateStore) throws BleException {
        String token = SessionIdentityHelper.getToken(token(), keyId());
        return certificateStore.send(token, null, CertificateStore.HttpMethod.GET, id());
    }
}
