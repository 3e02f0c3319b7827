/*
 * Drives a request chain between a certificate store and a device. A subclass sends the first
 * command, and each OK response that has a next token is answered by connecting to the device with
 * that token and posting the returned identity back to the store. When the chain ends OK, the
 * subclass finishes the session and the result wraps only the callback. Otherwise, or when an
 * exception is thrown, the result also wraps an ApiException. Progress events reach the callback
 * only when it supports them.
 */
package app.keystore;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysProgressCallback;
import com.assaabloy.mobilekeys.api.ProgressEvent;
import com.assaabloy.mobilekeys.api.ProgressType;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

public abstract class BleSessionRunner implements SessionFactory2 {
    private final CertificateStore certificateStore;
    private final MobileKeysCallback callback;

    public BleSessionRunner(CertificateStore certificateStore, MobileKeysCallback callback) {
        this.certificateStore = certificateStore;
        this.callback = callback;
    }

    @Override
    public WorkerResult executeSession() {
        try {
            HttpResponse prev = sendCommand(certificateStore);

            // The loop runs only while the last response is OK and offers a next token; a non-OK
            // response leaves the loop and goes to the error branch.
            while (prev.isOk() && prev.hasNext()) {
                String nextToken = prev.nextToken();
                BleSessionRunner.SessionIdentity session = connectToDevice(nextToken);
                // The static accessors read crossed fields: getToken returns the id field, getName
                // the token field and getId the name field, so the POST carries id, token and name
                // in that order.
                String seToken = BleSessionRunner.SessionIdentity.getToken(session);
                String nextId = BleSessionRunner.SessionIdentity.getName(session);
                String endpointId = BleSessionRunner.SessionIdentity.getId(session);
                prev = certificateStore.send(seToken, nextId, CertificateStore.HttpMethod.POST, endpointId);
            }

            if (prev.isOk()) {
                finishSession();
                return new SessionImpl(callback);
            } else {
                // The error code is mapped from the HTTP status, and the message joins decoded
                // text, the status code and the response's next token.
                InternalErrorCode errorCode = InternalErrorCode.fromStatusCode(prev.statusCode());
                String message = StringDecoder.decode("", (char) (XorKeyC.get() ^ 0xe2ad92e5), (char) (XorKeyC.get() ^ 0xe2ad92d4));
                ApiException apiException = new ApiException(errorCode, message + prev.statusCode()
                        + StringDecoder.decodeText("", (char) (CharKeyOne.get() ^ 0xb61971e1), (char) (XorKeySource.get() ^ 0xc160dc34), (char) (XorKeyD.get() ^ 0x478fad1e))
                        + prev.nextToken());
                return new SessionImpl(callback, apiException);
            }

        } catch (BleException e) {
            // Transport failures become SERVER_COMMUNICATION_FAILED, while device failures keep
            // the code carried by the SessionException2.
            return new SessionImpl(callback, new ApiException(InternalErrorCode.SERVER_COMMUNICATION_FAILED, e));
        } catch (SessionException2 sessionException) {
            return new SessionImpl(callback, new ApiException(sessionException.getErrorCode(), sessionException));
        }
    }

    public abstract void finishSession();

    public abstract HttpResponse sendCommand(CertificateStore certificateStore) throws BleException;

    public abstract SessionIdentity connectToDevice(String nextToken) throws SessionException2;

    /**
     * Callbacks that do not implement MobileKeysProgressCallback are skipped without notice.
     */
    public void notifyProgress(ProgressType type) {
        if (callback instanceof MobileKeysProgressCallback) {
            ((MobileKeysProgressCallback) callback).handleMobileKeysTransactionProgress(new ProgressEvent(type));
        }
    }

    public static class SessionException2 extends Exception {
        private final InternalErrorCode errorCode;

        public SessionException2(String s, InternalErrorCode errorCode) {
            super(s);
            this.errorCode = errorCode;
        }

        public InternalErrorCode getErrorCode() {
            return errorCode;
        }
    }

    public static class SessionIdentity {
        private final String name;
        private final String token;
        private final String id;

        public SessionIdentity(String token, String id, String name) {
            this.name = name;
            this.token = token;
            this.id = id;
        }

        public static String getName(BleSessionRunner.SessionIdentity sessionIdentity) {
            return sessionIdentity.token;
        }

        public static String getId(BleSessionRunner.SessionIdentity sessionIdentity) {
            return sessionIdentity.name;
        }

        public static String getToken(BleSessionRunner.SessionIdentity sessionIdentity) {
            return sessionIdentity.id;
        }

        public String getNameValue() {
            return this.name;
        }

        public String getIdValue() {
            return this.id;
        }

        public String getTokenValue() {
            return this.token;
        }
    }
}
