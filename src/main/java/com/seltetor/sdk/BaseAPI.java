package com.seltetor.sdk;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.seltetor.config.AppConfig;
import com.seltetor.managers.CacheManager;
import com.seltetor.utils.StringUtils;
import com.seltetor.utils.Utils;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Base of the backend API classes.
 * The backend root is the ApiBaseUrl setting of assets/config.properties; each call adds its path.
 * method 0 = GET: all params go in the query string.
 * method 1 = POST: all params (and the extra data, each value as its string / JSON text) go in a form-encoded body.
 * resultType (see GDHttpResponseHandler): 0 = JSON array read with listType, 1 = JSON object read with targetClass,
 * 2 = no body expected, 3 = map of ShareDataContent.
 * The callback (may be null) is called on the main thread.
 */
public class BaseAPI {

    public static final String BASE_URL_PROPERTY = "ApiBaseUrl";
    private static final int METHOD_POST = 1;

    private static OkHttpClient httpClient;
    private static Handler mainHandler;

    protected Context context;

    public BaseAPI(Context context) {
        this.context = context;
    }

    /**
     * Params sent with every call, for the client the app shows.
     */
    protected Map<String, String> getInitParams() {
        return getInitParams(false);
    }

    /**
     * Params sent with every call.
     *
     * @param isMainClient true: the main client of config.properties, false: the client chosen in the app
     */
    protected Map<String, String> getInitParams(boolean isMainClient) {
        Map<String, String> params = new TreeMap<String, String>();
        String clientName = isMainClient ? Utils.getProperties().getProperty("MainClientName") : AppConfig.getInstance().getClientName();
        params.put("Client", clientName != null ? clientName : "");
        params.put("DeviceId", getDeviceId());
        String deviceToken = context != null ? Utils.getSharePersistent(context, "DEVICE_TOKEN") : null;
        params.put("DeviceToken", deviceToken != null ? deviceToken : "");
        params.put("DeviceAdditionalInfoJson", getDeviceAdditionalInfoJson());
        return params;
    }

    protected void execute(String url, int method, Map<String, String> params, int resultType,
                           Class<? extends BaseVO> targetClass, Type listType, HttpCallback callback) {
        execute(url, method, params, resultType, targetClass, listType, callback, null);
    }

    protected void execute(String url, int method, Map<String, String> params, int resultType,
                           Class<? extends BaseVO> targetClass, Type listType, HttpCallback callback,
                           Map<String, Object> data) {
        GDHttpResponseHandler handler = createHandler(resultType, targetClass, listType, callback);
        send(url, method, params, data, handler);
    }

    /**
     * Delivers the cached reply at once (when one younger than the cache expiry exists), then asks the backend;
     * a reply that differs from the cache is delivered again and cached.
     */
    protected void executeWithCache(String url, int method, Map<String, String> params, int resultType,
                                    Class<? extends BaseVO> targetClass, Type listType, HttpCallback callback) {
        GDHttpResponseHandler handler = createHandler(resultType, targetClass, listType, callback);
        handler.setCacheEnable(true);
        handler.setCacheIdentifier(url, params);
        byte[] cached = CacheManager.getUrlBytesCache(context, handler.getCacheIdentifier());
        if (cached != null) {
            handler.onFromCache(cached);
        }
        send(url, method, params, null, handler);
    }

    private GDHttpResponseHandler createHandler(int resultType, Class<? extends BaseVO> targetClass, Type listType,
                                                HttpCallback callback) {
        GDHttpResponseHandler handler = new GDHttpResponseHandler(context, callback, resultType);
        handler.setTargetClass(targetClass);
        handler.setListType(listType);
        return handler;
    }

    private void send(String url, int method, Map<String, String> params, Map<String, Object> data,
                      final GDHttpResponseHandler handler) {
        Request request;
        try {
            HttpUrl httpUrl = HttpUrl.get(getBaseUrl() + url);
            if (method == METHOD_POST) {
                FormBody.Builder body = new FormBody.Builder();
                addFormParams(body, params);
                addFormParams(body, data);
                request = new Request.Builder().url(httpUrl).post(body.build()).build();
            } else {
                HttpUrl.Builder urlBuilder = httpUrl.newBuilder();
                if (params != null) {
                    for (Map.Entry<String, String> param : params.entrySet()) {
                        if (param.getValue() != null) {
                            urlBuilder.addQueryParameter(param.getKey(), param.getValue());
                        }
                    }
                }
                request = new Request.Builder().url(urlBuilder.build()).get().build();
            }
        } catch (IllegalArgumentException e) {
            deliverFailure(handler, 0, e.toString().getBytes());
            return;
        }

        getHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliverFailure(handler, 0, String.valueOf(e.getMessage()).getBytes());
            }

            @Override
            public void onResponse(Call call, Response response) {
                final int code = response.code();
                final byte[] body;
                try {
                    body = response.body() != null ? response.body().bytes() : new byte[0];
                } catch (IOException e) {
                    deliverFailure(handler, code, String.valueOf(e.getMessage()).getBytes());
                    return;
                } finally {
                    response.close();
                }
                if (code >= 200 && code < 300) {
                    getMainHandler().post(() -> {
                        handler.onSuccess(new String(body));
                        handler.onFinish();
                    });
                } else {
                    deliverFailure(handler, code, body);
                }
            }
        });
    }

    private static void addFormParams(FormBody.Builder body, Map<String, ?> params) {
        if (params == null) {
            return;
        }
        for (Map.Entry<String, ?> param : params.entrySet()) {
            if (param.getValue() != null) {
                body.add(param.getKey(), String.valueOf(param.getValue()));
            }
        }
    }

    private static void deliverFailure(final GDHttpResponseHandler handler, final int code, final byte[] body) {
        getMainHandler().post(() -> {
            handler.onFailure(code, body);
            handler.onFinish();
        });
    }

    /**
     * The backend root without a trailing slash, from the ApiBaseUrl setting.
     */
    protected static String getBaseUrl() {
        String baseUrl = Utils.getProperties().getProperty(BASE_URL_PROPERTY, StringUtils.EMPTY).trim();
        while (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        return baseUrl;
    }

    private String getDeviceId() {
        String deviceId = null;
        try {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ignored) {
        }
        return deviceId != null ? deviceId : "";
    }

    private String getDeviceAdditionalInfoJson() {
        JSONObject info = new JSONObject();
        try {
            info.put("Manufacturer", Build.MANUFACTURER);
            info.put("Model", Build.MODEL);
            info.put("OsVersion", Build.VERSION.RELEASE);
            if (context != null) {
                info.put("AppVersion", Utils.getAppVersionName(context));
            }
        } catch (Exception ignored) {
        }
        return info.toString();
    }

    private static synchronized OkHttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();
        }
        return httpClient;
    }

    private static synchronized Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }
}
