/*
 * Turns raw HTTP outcomes into HttpCallback calls. The result type given at construction picks how
 * processResult parses a body with Gson: 0 parses into the list type from setListType, 1 into the
 * class from setTargetClass, and 3 into a map of ShareDataContent. Set the matching type before
 * any response arrives. With caching enabled, onSuccess first compares the body with the
 * CacheManager entry for the identifier from setCacheIdentifier. onFromCache sends cached bytes
 * through the same parsing.
 */
package com.seltetor.sdk;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.seltetor.managers.CacheManager;
import com.seltetor.models.ShareDataContent;
import com.seltetor.utils.StringUtils;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GDHttpResponseHandler {

    private Context context;
    private HttpCallback mCallback;
    /**
     * Only 0, 1 and 3 are parsed; any other value yields a successful ModelResult with nothing
     * set.
     */
    private int mResultType = 0;
    private Class<? extends BaseVO> mTargetClass;
    private Type mListType;
    private boolean cacheEnable = false;
    private String cacheIdentifier;

    public GDHttpResponseHandler(Context context, HttpCallback callback, int resultType) {
        this.context = context;
        mCallback = callback;
        mResultType = resultType;
    }

    public void setTargetClass(Class<? extends BaseVO> targetClass) {
        this.mTargetClass = targetClass;
    }

    public void setListType(Type listType) {
        this.mListType = listType;
    }

    public void onFailure(int statusCode, byte[] responseString) {
        Log.d("code", String.valueOf(statusCode));
        String errorMessage = StringUtils.EMPTY;
        if (responseString != null) {
            // The error body is decoded with the platform default charset.
            errorMessage = new String(responseString);
            Log.d("error", errorMessage);
        }

        if (mCallback != null) {
            mCallback.onFailure(statusCode, errorMessage);
        }
    }

    public void onSuccess(String content) {
        // Caching needs setCacheEnable(true) and setCacheIdentifier to have been called; a body
        // equal to the stored one returns early, so the callback gets no onSuccess for unchanged
        // content.
        if (cacheEnable) {
            String oldCacheContent = CacheManager.getUrlCache(context, cacheIdentifier);
            // Check if the content is same with old cache or not.
            if (oldCacheContent != null && oldCacheContent.equals(content)) {
                return;
            }
            // Save new content to cache.
            Handler handler = new Handler();
            handler.postDelayed(() -> CacheManager.setUrlBytesCache(context, cacheIdentifier, content.getBytes()), 1000);
        }
        processResult(content);
    }

    public void onFromCache(byte[] content) {
        processResult(new String(content));
    }

    private void processResult(String content) {
        Log.e("ResultString", content);
        ModelResult result = new ModelResult();

        Gson gson = new Gson();
        // Success starts true and any parse exception flips it to false; the callback is still
        // called, so callers must check the flag.
        result.setSuccess(true);
        try {
            switch (mResultType) {
                case 0: // list with list type
                    List<?> list = gson.fromJson(content, mListType);
                    result.setList(list);
                    break;
                case 1: // object with target class
                    Object obj = gson.fromJson(content, mTargetClass);
                    result.setObj(obj);
                    break;
                case 3: // generate map data

                    // This case ignores both mListType and mTargetClass and always uses this fixed
                    // map type.
                    Map<String, ShareDataContent> mapData = gson.fromJson(content, new TypeToken<Map<String, ShareDataContent>>() {
                    }.getType());
                    result.setMap(mapData);

                    break;

                default:
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            result.setSuccess(false);
        }

        if (mCallback != null) {
            mCallback.onSuccess(result);
        }
    }

    /**
     * Returns true only when TokenStatus has TokenIsValid false or TokenIsExpired true; malformed
     * JSON or a missing key is caught and gives false.
     */
    private boolean checkTokenExpired(String resultString) {
        try {
            JSONObject objContent = new JSONObject(resultString);
            JSONObject objTokenStatus = objContent.getJSONObject("TokenStatus");
            if (objTokenStatus != null) {
                boolean isValidToken = objTokenStatus.getBoolean("TokenIsValid");
                boolean isExpiredToken = objTokenStatus.getBoolean("TokenIsExpired");
                if (!isValidToken || isExpiredToken) {
                    return true;
                }
            }
        } catch (JSONException ignored) {

        }
        return false;
    }

    public void onFinish() {
    }

    public boolean isCacheEnable() {
        return cacheEnable;
    }

    public void setCacheEnable(boolean cacheEnable) {
        this.cacheEnable = cacheEnable;
    }

    public String getCacheIdentifier() {
        return cacheIdentifier;
    }

    public void setCacheIdentifier(String apiName, Map<String, String> params) {
        // Example: apiName "/a" with params {X=1, Y=2} gives "/a?X=1&Y=2&", trailing & included;
        // key order follows the map's iteration order.
        cacheIdentifier = apiName + "?";
        for (String key : params.keySet()) {
            // DeviceAdditionalInfoJson is left out, so changes to it do not produce a different
            // cache key.
            if (!key.equals("DeviceAdditionalInfoJson")) {
                cacheIdentifier += key + "=" + params.get(key) + "&";
            }
        }
    }

}
