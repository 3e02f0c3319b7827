/*
 * Performs one JSON POST on a background thread and hands the outcome, as an HttpResult, to the
 * callback on the main thread. send builds the URL from the transport's base URL and the
 * capitalized path. buildRequest then opens the connection, adds headers and writes the body
 * wrapped under the path plus "Request". The response headers are copied into a map with the
 * status line keyed "Http-Status", from which the correlation ID and status code are read; the
 * body is read only for status 200. parseResponse unwraps the object named by the path plus
 * "Response" or throws ApiException2, and any exception on the way becomes an error result.
 */
package com.telmerex.mobile.sdk.json;

import android.os.Handler;
import android.os.Looper;

import com.telmerex.mobile.sdk.api.ApiException2;
import com.telmerex.mobile.sdk.model.ResultCode;
import com.telmerex.mobile.sdk.callback.PluginEventListener;
import com.telmerex.mobile.sdk.model2.SdkStatus2;
import com.telmerex.mobile.sdk.model2.StatusDetail;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Scanner;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonRequestSender {
    private final HttpsTransport transport;
    private final PluginEventListener callback;

    /**
     * Failures map to an ApiException2 status: a TLS handshake failure becomes HTTP_SSL_PINNING
     * with the raw message, other I/O errors HTTP_NETWORK_PROBLEM, and JSON errors GENERAL_ERROR;
     * an ApiException2 from openConnection2 passes through unchanged.
     */
    private HttpsURLConnection buildRequest(String url,
                                            String name,
                                            JSONObject body) throws ApiException2 {
        try  {
            HttpsURLConnection connection = this.transport.openConnection2(url);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            // Method and headers must be set before getOutputStream below, because setting request
            // properties on a connected connection throws IllegalStateException.
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");

            // optional authorization header
            this.transport.addAuthHeader(connection);

            // sdk version as user-agent
            this.transport.setUserAgent(connection);

            // wrap nested request object
            JSONObject requestBody =  JsonUtils.wrapUnderName(name + "Request", body);
            // Getting the output stream opens the connection, so from here on the request line and
            // headers are fixed.
            OutputStream stream = connection.getOutputStream();
            Charset encoding = StandardCharsets.UTF_8;
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(stream, encoding));
            // The wrapper name is the path plus "Request", e.g. "loginRequest" for path "login",
            // while the URL uses the capitalized path.
            writer.write(requestBody.toString());
            writer.flush();
            // Closing the writer flushes and closes the underlying stream as well, which ends the
            // request body.
            writer.close();
            stream.close();
            return connection;
        } catch (IOException | JSONException e) {
            Throwable t = e;

            // collect diagnosis
            String message = String.format(
                    "Problem preparing request: '%s'",
                    t.getLocalizedMessage());
            SdkStatus2 status;
            if (t instanceof IOException) {
                StatusDetail detail;
                // Checked before the general IOException case because SSLHandshakeException is a
                // subclass of IOException.
                if (t instanceof SSLHandshakeException) {
                    detail = new StatusDetail(
                            ResultCode.HTTP_SSL_PINNING.getCode(),
                            t.getLocalizedMessage());
                } else {
                    detail = new StatusDetail(
                            ResultCode.HTTP_NETWORK_PROBLEM.getCode(),
                            message);
                }
                status = new SdkStatus2(
                        SdkStatus2.StatusCode.BACKEND_ERROR,
                        detail);
            } else {
                // Only a JSONException reaches this branch.
                StatusDetail detail = new StatusDetail(
                        ResultCode.GENERAL_ERROR.getCode(),
                        message);
                status = new SdkStatus2(
                        SdkStatus2.StatusCode.BACKEND_HTTP_ERROR,
                        detail);
            }

            // done
            throw new ApiException2(status);
        }
    }

    protected void send(String path, JSONObject requestBody) {
        // Each call gets its own single-thread executor, so concurrent sends run on separate
        // threads.
        Executor pool = Executors.newSingleThreadExecutor();
        // Posting through the main looper makes callback.onEvent run on the main thread, whatever
        // thread called send.
        Handler handler = new Handler(Looper.getMainLooper());
        pool.execute(() -> {
            // Set from the parsed body, or, for any exception including each ApiException2 from
            // building or parsing, to an error result with no value or correlation ID.
            HttpResult result;
            try {
                String url = buildUrl(path);
                // The same unmodified path names both the request and the response wrapper.
                HttpsURLConnection connection = buildRequest(url, path, requestBody);

                // connect
                connection.connect();

                // correlation ID
                Map<String, List<String>> headerFieldMap = extractHeaders(connection);
                // Reading the header fields waits for the response, so this is where the server's
                // reply is first seen.
                String correlationId = extractCorrelationId(headerFieldMap);

                // HTTP status code
                int statusCode = extractStatusCode(headerFieldMap);
                // For any other status the body stays empty and parseResponse reports the status,
                // not the empty body.
                String contents = "";
                if (statusCode == HttpsURLConnection.HTTP_OK) {
                    // Only read on 200 because getInputStream throws for error status codes.
                    Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8);
                    contents = readBody(reader);
                }

                // parse
                JSONObject body = parseResponse(headerFieldMap, contents, path);
                result = new HttpResult(body);
                result.setCorrelationId(correlationId);
            } catch(Exception error) {
                // propagate unexpected errors
                result = new HttpResult(error);
            }

            // notify
            HttpResult delayed = result;
            // A final copy of result is needed because the lambda cannot capture a variable
            // assigned in two branches.
            handler.post(() -> callback.onEvent(delayed));
        });
    }

    /**
     * e.g. "HTTP/1.1 404 Not Found" gives group 1 "404" and group 2 "Not Found"; a line with no
     * space after the code, such as "HTTP/1.1 200", does not match.
     */
    private static final Pattern STATUS_LINE_PATTERN =
            Pattern.compile(
                    "HTTP/.+? (\\d+) (.*)", Pattern.CASE_INSENSITIVE);

    private Map<String, List<String>> extractHeaders(HttpsURLConnection connection) {
        // getHeaderFields returns an unmodifiable map that keys the status line under null, so it
        // is copied into a HashMap and the status line is moved to "Http-Status".
        Map<String, List<String>> data = new HashMap<>(connection.getHeaderFields());
        if (data.containsKey(null)) {
            List<String> value = data.remove(null);
            data.put("Http-Status", value);
        }
        return data;
    }

    private String extractCorrelationId(Map<String, List<String>> headerFieldMap) {
        String key = "X-Correlation-Id";
        // Lookup is by exact key in a plain HashMap, so the header must use this exact case or the
        // default is returned.
        String defaultValue = "Not supplied by TS";
        if (headerFieldMap.containsKey(key)) {
            List<String> values = headerFieldMap.get(key);
            if (values != null && values.isEmpty() == false) {
                return values.get(0);
            }
        }
        return defaultValue;
    }

    /**
     * e.g. with no status line the code is 999 and the message reads "HTTP status code '999'
     * (unknown response) received".
     */
    JSONObject parseResponse(Map<String, List<String>> headerFieldMap, String contents, String path) throws ApiException2{
        JSONObject returnValue;
        int statusCode = extractStatusCode(headerFieldMap);
        if (statusCode == HttpsURLConnection.HTTP_OK) {
            // A 200 with an empty body is treated as an invalid response rather than as an empty
            // object.
            if (contents.isEmpty()) {
                // no data?
                StatusDetail detail = new StatusDetail(
                        ResultCode.INVALID_RESPONSE.getCode(),
                        "Empty response received");
                SdkStatus2 status = new SdkStatus2(
                        SdkStatus2.StatusCode.BACKEND_ERROR,
                        detail);
                throw new ApiException2(status);
            } else {
                // parse and unwrap the response object
                try {
                    JSONObject temp = JsonUtils.parseJsonOrEmpty(contents);
                    // e.g. path "login" unwraps the object under "loginResponse".
                    String name = path + "Response";
                    returnValue = JsonUtils.getNestedObject(name, temp);
                } catch (JSONException e) {
                    // json error
                    StatusDetail detail = new StatusDetail(
                            ResultCode.INVALID_RESPONSE.getCode(),
                            "Problem parsing/unwrapping response");
                    SdkStatus2 status = new SdkStatus2(
                            SdkStatus2.StatusCode.BACKEND_ERROR,
                            detail);
                    throw new ApiException2(status);
                }
            }
        } else {
            // not 'OK'
            String reason = extractReason(headerFieldMap);
            String message = String.format(Locale.ENGLISH,
                    "HTTP status code '%d' (%s) received",
                    statusCode,
                    reason);
            // The raw HTTP status code goes into the detail in place of a ResultCode.
            StatusDetail detail = new StatusDetail(statusCode, message);
            SdkStatus2 status = new SdkStatus2(
                    SdkStatus2.StatusCode.BACKEND_HTTP_ERROR,
                    detail);
            throw new ApiException2(status);
        }

        // done
        return returnValue;
    }

    private String extractReason(Map<String, List<String>> headerFieldMap) {
        String returnValue = "unknown response";
        String line = extractStatusLine(headerFieldMap);
        Matcher matcher = STATUS_LINE_PATTERN.matcher(line);
        if (matcher.matches()) {
            // Group 2 can be empty, e.g. for "HTTP/1.1 500 " with nothing after the space.
            returnValue = Objects.requireNonNull(matcher.group(2));
        }
        return returnValue;
    }

    private int extractStatusCode(Map<String, List<String>> headerFieldMap) {
        // 999 is the code for a missing or unmatched status line.
        int returnValue = 999;
        String line = extractStatusLine(headerFieldMap);
        Matcher matcher = STATUS_LINE_PATTERN.matcher(line);
        if (matcher.matches()) {
            String group = Objects.requireNonNull(matcher.group(1));
            // Group 1 holds only digits, so parseInt sees a plain number.
            returnValue = Integer.parseInt(group);
        }
        return returnValue;
    }

    private String extractStatusLine(Map<String, List<String>> headerFieldMap) {
        String returnValue;
        String key = "Http-Status";
        if (headerFieldMap.containsKey(key)) {
            List<String> values = headerFieldMap.get(key);
            if (values != null && values.isEmpty() == false) {
                returnValue = values.get(0);
            } else {
                // The fallback "HTTP/X 999 unknown response" matches STATUS_LINE_PATTERN, so
                // callers parse 999 and "unknown response" from it like a real line.
                returnValue = String.format("HTTP/X %s %s", 999, "unknown response");
            }
        } else {
            returnValue = String.format("HTTP/X %s %s", 999, "unknown response");
        }
        return returnValue;
    }

    String buildUrl(String path) {
        String baseUrl = this.transport.getBaseUrl();
        if (baseUrl.endsWith("/") == false) {
            baseUrl += "/";
        }
        return baseUrl + JsonUtils.capitalize(path);
    }

    private String readBody(Reader reader) {
        String returnValue = "";
        // The \A delimiter matches only at the start of input, so next returns the whole stream as
        // one token; an empty stream yields "".
        Scanner scanner = new Scanner(reader).useDelimiter("\\A");
        if (scanner.hasNext()) {
            returnValue = scanner.next();
        }
        return returnValue;
    }

    public JsonRequestSender(HttpsTransport transport, PluginEventListener callback) {
        this.transport = transport;
        this.callback = callback;
    }
}
