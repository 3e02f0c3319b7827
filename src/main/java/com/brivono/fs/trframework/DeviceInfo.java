package com.brivono.fs.trframework;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

/**
 * Describes the phone and the host application for the server and the logs.
 */
final class DeviceInfo
{
    private DeviceInfo()
    {
    }

    static String getDeviceModel()
    {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    static String getOsVersion()
    {
        return "Android " + Build.VERSION.RELEASE;
    }

    static String getAndroidId(Context context)
    {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : "";
    }

    static String getDeviceId(Context context)
    {
        return getAndroidId(context);
    }

    static String getAppName(Context context)
    {
        ApplicationInfo info = context.getApplicationInfo();
        CharSequence label = info != null ? context.getPackageManager().getApplicationLabel(info) : null;
        return label != null ? label.toString() : context.getPackageName();
    }

    static String getAppVersion(Context context)
    {
        try
        {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        }
        catch (Exception ex)
        {
            return "";
        }
    }

    static String getScreenSize(Context context)
    {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }
}
