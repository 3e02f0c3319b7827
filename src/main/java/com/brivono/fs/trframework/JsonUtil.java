package com.brivono.fs.trframework;

import android.util.Base64;
import android.util.JsonReader;

import java.lang.reflect.Constructor;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * JSON helpers of the framework. Byte arrays travel as Base64 strings, dates as server date strings or epoch millis.
 * Readers return null (or the given default) for a missing or JSON-null value.
 */
final class JsonUtil
{
    private JsonUtil()
    {
    }

    //------------------------------------------------------------------ writing

    static <T> void put(JSONObject json, Object key, T value)
    {
        if (json == null || key == null)
        {
            return;
        }
        try
        {
            json.put(key.toString(), toJsonValue(value));
        }
        catch (Exception ex)
        {
            Logger2.logException(JsonUtil.class, "put", ex);
        }
    }

    static void safePut(JSONObject json, Object key, Object value)
    {
        put(json, key, value);
    }

    static void putValue(JSONObject json, Object key, Object value)
    {
        put(json, key, value);
    }

    static void putList(JSONObject json, Object key, List list)
    {
        put(json, key, list);
    }

    private static Object toJsonValue(Object value)
    {
        if (value == null)
        {
            return JSONObject.NULL;
        }
        if (value instanceof byte[])
        {
            return Base64.encodeToString((byte[]) value, Base64.NO_WRAP);
        }
        if (value instanceof JSONObject || value instanceof JSONArray)
        {
            return value;
        }
        if (value instanceof JsonSerializable)
        {
            return ((JsonSerializable) value).toJsonObject();
        }
        if (value instanceof Map)
        {
            return mapToJson((Map) value);
        }
        if (value instanceof Collection)
        {
            JSONArray array = new JSONArray();
            for (Object item : (Collection) value)
            {
                array.put(toJsonValue(item));
            }
            return array;
        }
        if (value instanceof Enum)
        {
            return ((Enum) value).name();
        }
        if (value instanceof Date)
        {
            return ((Date) value).getTime();
        }
        return value;
    }

    static JSONObject mapToJson(Map map)
    {
        JSONObject json = new JSONObject();
        if (map != null)
        {
            for (Object entry : map.entrySet())
            {
                Map.Entry e = (Map.Entry) entry;
                put(json, e.getKey(), e.getValue());
            }
        }
        return json;
    }

    static String toJson(Map map)
    {
        return mapToJson(map).toString();
    }

    static byte[] toBytes(Object value, String charset)
    {
        Object json = toJsonValue(value);
        return String.valueOf(json).getBytes(Charset.forName(charset));
    }

    //------------------------------------------------------------------ parsing

    static JSONObject parseObject(String text)
    {
        if (text == null)
        {
            return null;
        }
        try
        {
            return new JSONObject(text);
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    static JSONObject parse(String text)
    {
        return parseObject(text);
    }

    static JSONObject parseJsonObject(String text)
    {
        return parseObject(text);
    }

    static Object parseRaw(String text)
    {
        if (text == null)
        {
            return null;
        }
        try
        {
            return new JSONTokener(text).nextValue();
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    static <T> ArrayList<T> parseList(Class<T> type, JSONArray array)
    {
        return parseList(type, toJsonObjects(array));
    }

    static <T> ArrayList<T> parseList(Class<T> type, ArrayList<JSONObject> objects)
    {
        ArrayList<T> list = new ArrayList<>();
        if (objects == null)
        {
            return list;
        }
        try
        {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            for (JSONObject json : objects)
            {
                T item = constructor.newInstance();
                if (item instanceof JsonSerializable)
                {
                    ((JsonSerializable) item).fillFromJson(json);
                }
                list.add(item);
            }
        }
        catch (Exception ex)
        {
            Logger2.logException(JsonUtil.class, "parseList", ex);
        }
        return list;
    }

    static ArrayList<JSONObject> toJsonObjects(JSONArray array)
    {
        ArrayList<JSONObject> list = new ArrayList<>();
        if (array != null)
        {
            for (int i = 0; i < array.length(); i++)
            {
                JSONObject json = array.optJSONObject(i);
                if (json != null)
                {
                    list.add(json);
                }
            }
        }
        return list;
    }

    static ArrayList<JSONObject> toJsonObjectList(JSONArray array)
    {
        return toJsonObjects(array);
    }

    static <T> ArrayList<T> toArrayList(JSONArray array)
    {
        ArrayList<T> list = new ArrayList<>();
        if (array != null)
        {
            for (int i = 0; i < array.length(); i++)
            {
                list.add((T) array.opt(i));
            }
        }
        return list;
    }

    static HashMap jsonToMap(JSONObject json)
    {
        HashMap map = new HashMap();
        if (json != null)
        {
            Iterator<String> keys = json.keys();
            while (keys.hasNext())
            {
                String key = keys.next();
                Object value = json.opt(key);
                map.put(key, value == JSONObject.NULL ? null : value);
            }
        }
        return map;
    }

    static HashMap toMap(JSONObject json)
    {
        return jsonToMap(json);
    }

    static void skipValue(JsonReader reader)
    {
        try
        {
            while (reader.hasNext())
            {
                reader.skipValue();
            }
        }
        catch (Exception ignored)
        {
        }
    }

    //------------------------------------------------------------------ reading

    private static Object value(JSONObject json, String key)
    {
        if (json == null || key == null)
        {
            return null;
        }
        Object value = json.opt(key);
        return value == JSONObject.NULL ? null : value;
    }

    static <T> T get(JSONObject json, String key, T defaultValue)
    {
        Object value = value(json, key);
        if (value == null)
        {
            return defaultValue;
        }
        Object result = value;
        if (defaultValue instanceof Long)
        {
            result = toLong(value);
        }
        else if (defaultValue instanceof Integer)
        {
            result = toInteger(value);
        }
        else if (defaultValue instanceof Double)
        {
            result = toDouble(value);
        }
        else if (defaultValue instanceof Boolean)
        {
            result = toBoolean(value);
        }
        else if (defaultValue instanceof String)
        {
            result = value.toString();
        }
        else if (defaultValue instanceof byte[])
        {
            result = toBytes(value);
        }
        return result == null ? defaultValue : (T) result;
    }

    private static Long toLong(Object value)
    {
        if (value instanceof Number)
        {
            return ((Number) value).longValue();
        }
        if (value instanceof String)
        {
            try
            {
                return Long.parseLong(((String) value).trim());
            }
            catch (NumberFormatException ex)
            {
                return null;
            }
        }
        return null;
    }

    private static Integer toInteger(Object value)
    {
        Long l = toLong(value);
        return l == null ? null : l.intValue();
    }

    private static Double toDouble(Object value)
    {
        if (value instanceof Number)
        {
            return ((Number) value).doubleValue();
        }
        if (value instanceof String)
        {
            return NumberParser.parseDoubleOrDefault((String) value, null);
        }
        return null;
    }

    private static Boolean toBoolean(Object value)
    {
        if (value instanceof Boolean)
        {
            return (Boolean) value;
        }
        if (value instanceof String)
        {
            return Boolean.parseBoolean((String) value);
        }
        if (value instanceof Number)
        {
            return ((Number) value).intValue() != 0;
        }
        return null;
    }

    private static byte[] toBytes(Object value)
    {
        if (value instanceof String)
        {
            try
            {
                return Base64.decode((String) value, Base64.DEFAULT);
            }
            catch (Exception ex)
            {
                return null;
            }
        }
        return value instanceof byte[] ? (byte[]) value : null;
    }

    static String getString(JSONObject json, String key)
    {
        Object value = value(json, key);
        return value == null ? null : value.toString();
    }

    static String getString(JSONObject json, String key, String defaultValue)
    {
        String value = getString(json, key);
        return value == null ? defaultValue : value;
    }

    static String getStringValue(JSONObject json, String key)
    {
        return getString(json, key);
    }

    static String optString(JSONObject json, String key)
    {
        return getString(json, key);
    }

    static String optString(JSONObject json, String key, String defaultValue)
    {
        return getString(json, key, defaultValue);
    }

    static String readString(JSONObject json, String key)
    {
        return getString(json, key);
    }

    static String readStringOrDefault(JSONObject json, String key, String defaultValue)
    {
        return getString(json, key, defaultValue);
    }

    static String safeGetString(JSONObject json, String key, String defaultValue)
    {
        return getString(json, key, defaultValue);
    }

    static int getInt(JSONObject json, String key)
    {
        return getInt(json, key, 0);
    }

    static int getInt(JSONObject json, String key, int defaultValue)
    {
        Integer value = toInteger(value(json, key));
        return value == null ? defaultValue : value;
    }

    static int optInt(JSONObject json, String key, int defaultValue)
    {
        return getInt(json, key, defaultValue);
    }

    static int safeGetInt(JSONObject json, String key)
    {
        return getInt(json, key, 0);
    }

    static Integer getInteger(JSONObject json, String key)
    {
        return toInteger(value(json, key));
    }

    static Integer getIntOrZero(JSONObject json, String key)
    {
        return getInt(json, key, 0);
    }

    static Integer readInteger(JSONObject json, String key)
    {
        return getInteger(json, key);
    }

    static Integer optInteger(JSONObject json, String key)
    {
        return getInteger(json, key);
    }

    static Integer optInteger(JSONObject json, String key, Integer defaultValue)
    {
        Integer value = getInteger(json, key);
        return value == null ? defaultValue : value;
    }

    static Long getLong(JSONObject json, String key)
    {
        return toLong(value(json, key));
    }

    static long getLong(JSONObject json, String key, long defaultValue)
    {
        Long value = getLong(json, key);
        return value == null ? defaultValue : value;
    }

    static Long getLongValue(JSONObject json, String key)
    {
        return getLong(json, key);
    }

    static Long getLongOpt(JSONObject json, String key)
    {
        return getLong(json, key);
    }

    static Long readLong(JSONObject json, String key)
    {
        return getLong(json, key);
    }

    static long readLongOrDefault(JSONObject json, String key, long defaultValue)
    {
        return getLong(json, key, defaultValue);
    }

    static long optLong(JSONObject json, String key)
    {
        return getLong(json, key, 0L);
    }

    static long safeGetLong(JSONObject json, String key)
    {
        return getLong(json, key, 0L);
    }

    static Double getDouble(JSONObject json, String key)
    {
        return toDouble(value(json, key));
    }

    static Double getDouble(JSONObject json, String key, Double defaultValue)
    {
        Double value = getDouble(json, key);
        return value == null ? defaultValue : value;
    }

    static double optDouble(JSONObject json, String key)
    {
        return getDouble(json, key, 0.0);
    }

    static Double optDouble(JSONObject json, String key, Double defaultValue)
    {
        return getDouble(json, key, defaultValue);
    }

    static Double readDoubleOrDefault(JSONObject json, String key, Double defaultValue)
    {
        return getDouble(json, key, defaultValue);
    }

    static double safeGetDouble(JSONObject json, String key)
    {
        return getDouble(json, key, 0.0);
    }

    static boolean getBoolean(JSONObject json, String key)
    {
        return getBoolean(json, key, false);
    }

    static boolean getBoolean(JSONObject json, String key, boolean defaultValue)
    {
        Boolean value = toBoolean(value(json, key));
        return value == null ? defaultValue : value;
    }

    static boolean getBooleanOrDefault(JSONObject json, String key, boolean defaultValue)
    {
        return getBoolean(json, key, defaultValue);
    }

    static Boolean optBoolean(JSONObject json, String key)
    {
        return toBoolean(value(json, key));
    }

    static boolean optBoolean(JSONObject json, String key, boolean defaultValue)
    {
        return getBoolean(json, key, defaultValue);
    }

    static Boolean readBoolean(JSONObject json, String key)
    {
        return optBoolean(json, key);
    }

    static byte[] getBytes(JSONObject json, String key)
    {
        return toBytes(value(json, key));
    }

    static byte[] getByteArray(JSONObject json, String key)
    {
        return getBytes(json, key);
    }

    static byte[] safeGetBase64Bytes(JSONObject json, String key)
    {
        return getBytes(json, key);
    }

    static long getDate(JSONObject json, String key)
    {
        Long value = getTimestampValue(json, key);
        return value == null ? 0L : value;
    }

    static Long getTimestampValue(JSONObject json, String key)
    {
        Object value = value(json, key);
        if (value instanceof Number)
        {
            return ((Number) value).longValue();
        }
        if (value instanceof String)
        {
            Date date = DateFormatter.parseDefault((String) value);
            return date == null ? null : date.getTime();
        }
        return null;
    }

    static JSONObject getJsonObject(JSONObject json, String key)
    {
        Object value = value(json, key);
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    static JSONObject optJsonObject(JSONObject json, String key)
    {
        return getJsonObject(json, key);
    }

    static JSONObject readJsonObject(JSONObject json, String key)
    {
        return getJsonObject(json, key);
    }

    static JSONArray getJsonArray(JSONObject json, String key)
    {
        Object value = value(json, key);
        return value instanceof JSONArray ? (JSONArray) value : null;
    }

    static JSONArray optJsonArray(JSONObject json, String key)
    {
        return getJsonArray(json, key);
    }

    static <T> T getObject(Class<T> type, JSONObject json, String key)
    {
        Object value = value(json, key);
        return type.isInstance(value) ? type.cast(value) : null;
    }

    static <T> T optObject(Class<T> type, JSONObject json, String key)
    {
        return getObject(type, json, key);
    }

    static <T> T safeGetObject(Class<T> type, JSONObject json, String key)
    {
        return getObject(type, json, key);
    }
}
