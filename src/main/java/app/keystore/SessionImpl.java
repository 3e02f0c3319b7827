package app.keystore;

import com.assaabloy.mobilekeys.api.MobileKeysApiErrorCode;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

/** Outcome of a job: success, or the failure to report. */
public class SessionImpl implements SetupHandler {
    private final MobileKeysCallback callback;
    private final ApiException failure;

    public SessionImpl(MobileKeysCallback callback) {
        this(callback, null);
    }

    public SessionImpl(MobileKeysCallback callback, ApiException failure) {
        this.callback = callback;
        this.failure = failure;
    }

    @Override
    public void execute() {
        if (failure == null) {
            callback.handleMobileKeysTransactionCompleted();
        } else {
            callback.handleMobileKeysTransactionFailed(
                    new MobileKeysException(failure.getMessage(), MobileKeysApiErrorCode.INTERNAL_ERROR, failure, null));
        }
    }

    @Override
    public boolean isFinished() {
        return failure == null;
    }
}
