/*
 * Holds the outcome of one HTTP request: either a response value tagged with a correlation ID, or
 * the exception that ended the request.
 */
package com.telmerex.mobile.sdk.json;

public class HttpResult {

    private String correlationId;
    private Object value;
    private Exception error;

    public String getCorrelationId() {
        return correlationId;
    }

    public HttpResult(Object value) {
        this.value = value;
        // Placeholder that stays until setCorrelationId replaces it.
        correlationId = "Not supplied";
    }

    public void setCorrelationId(String correlationId) {
        this.correlationId = correlationId;
    }

    public Exception getError() {
        return error;
    }

    public Object getValue() {
        return value;
    }

    public boolean hasValue() {
        return this.value != null;
    }

    /**
     * Error results leave value and correlation ID null, so hasValue returns false.
     */
    public HttpResult(Exception error) {
        this.error = error;
    }
}
