/*
 * Receives either a parsed ModelResult or a status code with error text.
 */
package com.seltetor.sdk;

public interface HttpCallback {
    public void onSuccess(ModelResult result);

    public void onFailure(int statusCode, String errorString);

}
