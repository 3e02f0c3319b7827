package com.seltetor.utils;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.widget.Toast;

public class GlobalUtils {

    private static final long EXIT_INTERVAL_MILLISECONDS = 2000;

    public static int screenWidth;

    private static long lastBackPressTime;

    public static void getScreenInfo(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
    }

    /**
     * The first back press asks for a second one; a second press within two seconds closes the activity.
     */
    public static void exitBy2Click(Activity activity) {
        long now = System.currentTimeMillis();
        if (now - lastBackPressTime < EXIT_INTERVAL_MILLISECONDS) {
            lastBackPressTime = 0;
            activity.finish();
        } else {
            lastBackPressTime = now;
            Toast.makeText(activity, "Press back again to exit", Toast.LENGTH_SHORT).show();
        }
    }
}
