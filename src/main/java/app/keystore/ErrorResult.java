package app.keystore;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

/** Outcome of a setup step: success, or the failure that stops the chain. */
public class ErrorResult extends SessionImpl {
    public ErrorResult(MobileKeysCallback callback) {
        super(callback);
    }

    public ErrorResult(MobileKeysCallback callback, ApiException failure) {
        super(callback, failure);
    }
}
