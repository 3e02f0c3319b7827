package com.brivono.fs.trframework;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Logging facade of the framework: every entry names the class and method it comes from.
 */
final class Logger2
{
    private static final String TAG = "TRFramework";

    private Logger2()
    {
    }

    private static String describe(Object source, String method, Object... details)
    {
        StringBuilder sb = new StringBuilder();
        if (source instanceof Class)
        {
            sb.append(((Class) source).getSimpleName());
        }
        else if (source != null)
        {
            sb.append(source.getClass().getSimpleName());
        }
        sb.append('.').append(method);
        for (Object detail : details)
        {
            if (detail instanceof Throwable)
            {
                continue;
            }
            sb.append(' ').append(detail instanceof Intent ? intentToString((Intent) detail) : String.valueOf(detail));
        }
        return sb.toString();
    }

    private static Throwable findThrowable(Object... details)
    {
        for (Object detail : details)
        {
            if (detail instanceof Throwable)
            {
                return (Throwable) detail;
            }
        }
        return null;
    }

    static void log(Object source, String method, Object... details)
    {
        Log.d(TAG, describe(source, method, details), findThrowable(details));
    }

    static void debug(Object source, String method, Object... details)
    {
        log(source, method, details);
    }

    static void info(Object source, String method, Object... details)
    {
        Log.i(TAG, describe(source, method, details), findThrowable(details));
    }

    static void warn(Object source, String method, Object... details)
    {
        Log.w(TAG, describe(source, method, details), findThrowable(details));
    }

    static void logWarning(Object source, String method, Object... details)
    {
        warn(source, method, details);
    }

    static void error(Object source, String method, Object... details)
    {
        Log.e(TAG, describe(source, method, details), findThrowable(details));
    }

    static void logError(Object source, String method, Object... details)
    {
        error(source, method, details);
    }

    static void logException(Object source, String method, Object... details)
    {
        error(source, method, details);
    }

    static void timing(Object source, long startMillis, String what)
    {
        log(source, what, (System.currentTimeMillis() - startMillis) + " ms");
    }

    static String intentToString(Intent intent)
    {
        if (intent == null)
        {
            return "null";
        }
        StringBuilder sb = new StringBuilder(String.valueOf(intent.getAction()));
        Bundle extras = intent.getExtras();
        if (extras != null)
        {
            for (String key : extras.keySet())
            {
                sb.append(", ").append(key).append('=').append(extras.get(key));
            }
        }
        return sb.toString();
    }
}
