package com.brivono.fs.trframework;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLException;

/**
 * Provides retry support around executing NetworkClient requests.
 */
class RetryingRequestTask extends AsyncTask<RequestConfig, Void, HttpResponse> {

    private ResultCallback delegate;

    //region Constructors

    /**
     * Constructs a new instance using the given delegate to deliver the result.
     * @param delegate The object to deliver the result to.
     */
    public RetryingRequestTask(ResultCallback delegate){
        this.delegate = delegate;
    }

    //endregion

    //region Methods

    /**
     * Executes the given request configuration with retry support.
     * @param configs The request configuration to execute.
     * @return A response indicating what happened when attempting to execute the given request configuration.
     */
    protected HttpResponse executeWithRetry(RequestConfig... configs){

        HttpResponse result = null;

        if (configs != null && configs.length == 1) {
            RequestConfig config = configs[0];
            boolean retry;
            int retryCount = 0;

            do {
                Logger2.debug(getClass(), "doInBackground", "Attempt " + retryCount);
                result = NetworkClient.execute(config);
                retryCount++;
                // At most 3 attempts in total: the first one plus two retries.
                retry = retryCount < 3 && shouldRetry(result);

            } while (retry);

            // Runs on the background thread before onPostExecute, so the delegate cannot update UI
            // directly.
            invokeDelegate(result);
        }

        return result;
    }

    protected void deliverResult(HttpResponse result) {
        super.onPostExecute(result);
    }

    /**
     * Returns a value indicating whether ot not to retry the operation that generated the given HttpResponse.
     * @param response The HttpResponse that indicates whether or not to retry the operation.
     * @return True if the operation should be retried, false otherwise.
     */
    protected boolean shouldRetry(HttpResponse response){

        boolean retry = false;

        // A null response or a response with no exception is never retried.
        if (response != null) {

            Exception e = response.getException();

            if (e != null) {
                // SocketTimeoutException is a subclass of IOException, so it must be tested first
                // or timeouts would be retried.
                if (e instanceof SocketTimeoutException) {
                    retry = false;
                } else if (e instanceof SSLException || e instanceof IOException) {
                    retry = true;
                }
            }
        }

        return retry;
    }

    //endregion

    // region Overrides

    @Override
    protected HttpResponse doInBackground(RequestConfig... configs) {
        return executeWithRetry(configs);
    }

    @Override
    protected void onPostExecute(HttpResponse result) {
        deliverResult(result);
    }

    //endregion

    //region Private Methods

    /**
     * Invokes the internal delegate passing the given response as a parameter.
     * @param response The response to pass to the delegate.
     */
    protected void invokeDelegate(HttpResponse response){

        try{

            if(delegate != null){
                delegate.deliver(response);
            }

        } catch (Exception ex){
            // A failing delegate is logged, and the response is still returned to the task.
            Logger2.error(getClass(), "invokeDelegate", ex);
        }
    }

    //endregion


}
