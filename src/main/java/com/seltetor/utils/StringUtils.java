package com.seltetor.utils;

/**
 * String helpers: the commons-lang3 ones (EMPTY, isEmpty, isBlank, containsIgnoreCase) plus URL query handling.
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {

    /**
     * Removes every "name=value" pair of the query string of url.
     */
    public static String removeQueryParameter(String url, String name) {
        if (url == null || name == null) {
            return url;
        }
        int queryStart = url.indexOf('?');
        if (queryStart < 0) {
            return url;
        }
        StringBuilder result = new StringBuilder(url.substring(0, queryStart + 1));
        String[] pairs = url.substring(queryStart + 1).split("&", -1);
        boolean first = true;
        for (String pair : pairs) {
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            if (key.equals(name)) {
                continue;
            }
            if (!first) {
                result.append('&');
            }
            result.append(pair);
            first = false;
        }
        return result.toString();
    }
}
