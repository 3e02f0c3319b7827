package com.brivono.fs.trframework;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Response details from an HTTP or web request.
 */
final class HttpResponse
{
    /**
     * The status code returned by the HTTP request.
     */
    protected int statusCode;

    /**
     * The text status message returned by the HTTP request.
     */
    protected String statusMessage;

    /**
     * An exception that occurred during the execution of the request.
     */
    protected Exception exception;

    /**
     * The body of the HTTP response.
     */
    protected Object body;

    /**
     * The headers contained in the HTTP response.
     */
    protected Map headers;

    /**
     * The request that generated the response.
     */
    protected RequestConfig request;

    /**
     * The content type
     */
    protected String contentType;

    /**
     * Gets the body as a JSON object, parsing it if it is a string.
     *
     * @return the JSON data
     */
    public JSONObject getJsonBody()
    {
        // Only a JSONObject or a String body yields JSON. Any other body type, or a null body,
        // returns null.
        if (this.body != null)
        {
            if (this.body instanceof JSONObject)
            {
                return (JSONObject)this.body;
            }
            else if (this.body instanceof String)
            {
                // A String body is parsed again on every call; the result is not stored back into
                // body.
                return JsonUtil.parseObject((String)this.body);
            }
        }

        return null;
    }

    /**
     * Gets a boolean value indicating if the request succeeded or not.
     *
     * @return the is success
     */
    public boolean isSuccess()
    {
        // Only 2xx counts as success. A statusCode never set stays 0 and reads as failure, and so
        // do 3xx redirects.
        return this.statusCode >= 200 && this.statusCode < 300;
    }

    /**
     * Gets the status code returned by the server.
     *
     * @return the status code
     */
    public int getStatusCode()
    {
        return this.statusCode;
    }

    /**
     * Gets the text status returned by the server.
     *
     * @return the status message
     */
    public String getStatusMessage()
    {
        return this.statusMessage;
    }

    /**
     * Gets the exception that occurred performing the request if there was one.
     *
     * @return the exception
     */
    public Exception getException()
    {
        return this.exception;
    }

    /**
     * Gets the response body.
     *
     * @return the response body
     */
    public Object getBody()
    {
        return this.body;
    }

    /**
     * Gets the first value of the named header returned in the response.
     *
     * @param name the name of the header to return
     * @return the header value, or null if not present
     */
    public String getHeader(String name)
    {
        String headerVal = null;

        // Lookup uses the map's own key matching, so with a plain HashMap the name must match the
        // case exactly.
        if (this.headers != null && this.headers.containsKey(name))
        {
            // Each header value must be a List of Strings, otherwise the casts throw
            // ClassCastException.
            List vals = (List)this.headers.get(name);

            if (vals != null && vals.size() > 0)
            {
                // Only the first value is returned; any repeated values of the header are ignored.
                headerVal = (String)vals.get(0);
            }
        }

        return headerVal;
    }

    /**
     * Gets a reference to the Request that was used to generate the response.
     *
     * @return the request
     */
    public RequestConfig getRequest()
    {
        return this.request;
    }

    /**
     * Gets the body content type of the response.
     *
     * @return the content type or null if not set
     */
    public String getContentType()
    {
        return this.contentType;
    }

    /**
     * Updates the body content type of the response.
     *
     * @param value the updated body content type
     */
    public void setContentType(String value)
    {
        this.contentType = value;
    }

    /**
     * Sets the exception that occurred performing the request.
     *
     * @param value the exception
     */
    public void setException(Exception value)
    {
        this.exception = value;
    }

    /**
     * Sets the headers returned in the response.
     *
     * @param value the headers
     */
    public void setHeaders(Map value)
    {
        this.headers = value;
    }

    /**
     * Sets the request that was used to generate the response.
     *
     * @param value the request
     */
    public void setRequest(RequestConfig value)
    {
        this.request = value;
    }

    /**
     * Sets the text status returned by the server.
     *
     * @param value the status message
     */
    public void setStatusMessage(String value)
    {
        this.statusMessage = value;
    }

    /**
     * Sets the response body.
     *
     * @param value the body
     */
    public void setBody(Object value)
    {
        this.body = value;
    }

    /**
     * Sets the status code returned by the server.
     *
     * @param value the status code
     */
    public void setStatusCode(int value)
    {
        this.statusCode = value;
    }
}
