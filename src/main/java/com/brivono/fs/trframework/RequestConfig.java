package com.brivono.fs.trframework;

import java.net.Proxy;
import java.util.HashMap;

/**
 * Configuration details for an HTTP request.
 */
final class RequestConfig
{
    /**
     * The URL to make the request to.
     */
    protected String url;

    /**
     * The method to use for the request.
     */
    protected String method;

    /**
     * Contains the headers to apply to the request.
     */
    protected HashMap headers;

    /**
     * The body contents to apply to the request.
     */
    protected String body;

    /**
     * The body contents to apply as a byte array.
     */
    protected byte[] bodyBytes;

    /**
     * Contains the query parameters to apply to the request.
     */
    protected HashMap queryParams;

    /**
     * The timeout value to use on the request.
     */
    protected int timeout;

    /**
     * The proxy to route the request through.
     */
    protected Proxy proxy;

    /**
     * Get the query parameters
     *
     * @return the query parameters
     */
    public HashMap getQueryParams()
    {
        // Returns the stored map itself. Changes made through it affect this request.
        return this.queryParams;
    }

    /**
     * Gets the timeout value to use on the request.
     *
     * @return the timeout value
     */
    public int getTimeout()
    {
        // Returned as set; setTimeout applies no range check.
        return this.timeout;
    }

    /**
     * Gets the URL to make the request to.
     *
     * @return the url
     */
    public String getUrl()
    {
        return this.url;
    }

    /**
     * Sets the timeout value to use on the request.
     *
     * @param timeout the timeout
     */
    public void setTimeout(int timeout)
    {
        // Stored without validation; zero and negative values pass through unchanged.
        this.timeout = timeout;
    }

    /**
     * Gets the proxy to route the request through.
     *
     * @return the proxy
     */
    public Proxy getProxy()
    {
        return this.proxy;
    }

    /**
     * Gets the method to use for the request
     *
     * @return the method
     */
    public String getMethod()
    {
        return this.method;
    }

    /**
     * Set the request headers.
     *
     * @param headers the headers
     */
    public void setHeaders(HashMap headers)
    {
        // Keeps the caller's map, not a copy, so later changes to it show up in the request.
        this.headers = headers;
    }

    /**
     * Sets the method to use for the request.
     *
     * @param method the method
     */
    public void setMethod(String method)
    {
        this.method = method;
    }

    /**
     * Sets the query parameters to apply to the request.
     *
     * @param queryParams the query parameters
     */
    public void setQueryParams(HashMap queryParams)
    {
        // Keeps the caller's map, not a copy.
        this.queryParams = queryParams;
    }

    /**
     * Sets the URL to make the request to.
     *
     * @param url the url
     */
    public void setUrl(String url)
    {
        this.url = url;
    }

    /**
     * Gets the request headers.
     *
     * @return the headers
     */
    public HashMap getHeaders()
    {
        return this.headers;
    }

    /**
     * Sets the body contents to apply to the request.
     *
     * @param body the body
     */
    public void setBody(String body)
    {
        // Held separately from bodyBytes. Setting one does not clear the other.
        this.body = body;
    }

    /**
     * Gets the body contents to apply to the request.
     *
     * @return the body
     */
    public String getBody()
    {
        return this.body;
    }

    /**
     * Gets the body content in byte array form.
     *
     * @return the body
     */
    public byte[] getBodyBytes()
    {
        return this.bodyBytes;
    }

    /**
     * Sets the body contents to apply to the request in byte array form.
     *
     * @param body the body
     */
    public void setBodyBytes(byte[] body)
    {
        // Keeps the caller's array, not a copy, so later writes to it change the request body.
        this.bodyBytes = body;
    }
}
