package com.seltetor.sdk;

import android.util.Log;

import com.seltetor.widgets.dialogs.Progresser;

/**
 * HttpCallback with default handling: a success needs nothing, a failure is logged
 * and closes the progress dialog the caller may have opened.
 */
public class DefaultHttpCallback implements HttpCallback {

    @Override
    public void onSuccess(ModelResult result) {
    }

    @Override
    public void onFailure(int statusCode, String errorString) {
        Log.d("HttpCallback", "request failed: " + statusCode + " " + errorString);
        Progresser.close();
    }
}
