package com.brivono.fs.trframework;

/**
 * One-line description of an HTTP exchange for logs and error details.
 */
final class HttpDescriber
{
    private HttpDescriber()
    {
    }

    static String describe(HttpResponse response)
    {
        if (response == null)
        {
            return "";
        }
        String url = response.getRequest() != null ? response.getRequest().getUrl() : "";
        return url + " -> " + response.getStatusCode();
    }
}
