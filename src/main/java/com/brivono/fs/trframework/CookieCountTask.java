/*
 * Asks the shared TRDatabase for the number of stored device authorization cookies and returns
 * that count as the task's long result, always with a null error.
 */
package com.brivono.fs.trframework;

import androidx.core.util.Pair;

/**
 * Counts the stored device authorization cookies.
 * */
class CookieCountTask extends TRFramework.LongResultTask {

    CookieCountTask(TRFramework framework) {
        framework.super();
    }

    @Override
    protected Pair<Long, TRFrameworkError> computeLongResult() {
        TRDatabase db = TRDatabase.sharedInstance();

        long value = db.countDeviceAuthorizationCookies();
        return new Pair<>(value, null);
    }
}
