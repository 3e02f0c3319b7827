package com.brivono.fs.trframework;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Performs one HTTP request on the calling thread. A JSON reply body is parsed (JSONObject / JSONArray,
 * or the text when it does not parse); any other body is kept as bytes. Failures are reported in the
 * response's exception, never thrown.
 */
final class NetworkClient
{
    private NetworkClient()
    {
    }

    static HttpResponse execute(RequestConfig request)
    {
        HttpResponse response = new HttpResponse();
        response.setRequest(request);
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(buildUrl(request)).openConnection();
            connection.setRequestMethod(request.getMethod());
            connection.setConnectTimeout(request.getTimeout());
            connection.setReadTimeout(request.getTimeout());
            if (request.getHeaders() != null)
            {
                for (Object entry : request.getHeaders().entrySet())
                {
                    Map.Entry header = (Map.Entry) entry;
                    connection.setRequestProperty(String.valueOf(header.getKey()), String.valueOf(header.getValue()));
                }
            }
            byte[] body = request.getBodyBytes();
            if (body != null)
            {
                if (request.getBody() != null)
                {
                    connection.setRequestProperty("Content-Type", request.getBody());
                }
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }

            response.setStatusCode(connection.getResponseCode());
            response.setStatusMessage(connection.getResponseMessage());
            response.setHeaders(connection.getHeaderFields());
            response.setContentType(connection.getContentType());

            InputStream in = response.isSuccess() ? connection.getInputStream() : connection.getErrorStream();
            byte[] bytes = in != null ? readAll(in) : new byte[0];
            String contentType = connection.getContentType();
            if (contentType != null && contentType.contains("json"))
            {
                String text = new String(bytes, StandardCharsets.UTF_8);
                Object json = JsonUtil.parseRaw(text);
                response.setBody(json != null ? json : text);
            }
            else
            {
                response.setBody(bytes);
            }
        }
        catch (Exception ex)
        {
            response.setException(ex);
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
        return response;
    }

    private static String buildUrl(RequestConfig request) throws Exception
    {
        StringBuilder url = new StringBuilder(request.getUrl());
        if (request.getQueryParams() != null && !request.getQueryParams().isEmpty())
        {
            char separator = url.indexOf("?") < 0 ? '?' : '&';
            for (Object entry : request.getQueryParams().entrySet())
            {
                Map.Entry param = (Map.Entry) entry;
                url.append(separator)
                        .append(URLEncoder.encode(String.valueOf(param.getKey()), "UTF-8"))
                        .append('=')
                        .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                separator = '&';
            }
        }
        return url.toString();
    }

    private static byte[] readAll(InputStream in) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) > 0)
        {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toByteArray();
    }
}
