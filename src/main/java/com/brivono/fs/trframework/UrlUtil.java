package com.brivono.fs.trframework;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Provides common utilities for use with Url's.
 */
abstract class UrlUtil {

    /**
     * Converts a given string to an url.
     *
     * @param string The string to convert.
     * @return The converted string, otherwise null if there is an error.
     */
    protected static URL toUrl(String string) {

        // Stays null when the string is malformed; callers must check for null.
        URL url = null;

        try {
            url = new java.net.URL(string);
        } catch (MalformedURLException e) {
            // ignore, we will deal with null
        }

        return url;

    }

    /**
     * Parses the given file name from a HttpResponse.
     *
     * @param response The HttpResponse to parse.
     * @return The parsed file name.
     */
    protected static String getFileName(HttpResponse response) {

        String path = "";

        String url = response.getRequest().getUrl();
        String[] array = url.split("/");

        if (array.length > 0) {
            path = array[array.length - 1];
        }

        return path;

    }

}
