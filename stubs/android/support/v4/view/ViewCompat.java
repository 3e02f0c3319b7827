/*
 * Stand-in for the Android support library's android.support.v4.view.ViewCompat (com.android.support:support-compat),
 * which is served only from Google's Maven repository, not Maven Central. Keeps only the members SwipeLayout
 * (com.daimajia.swipelayout) calls and hands each on to androidx.core.view.ViewCompat.
 */
package android.support.v4.view;

import android.view.View;

public class ViewCompat {

    public static void postInvalidateOnAnimation(View view) {
        androidx.core.view.ViewCompat.postInvalidateOnAnimation(view);
    }

    public static int getLayoutDirection(View view) {
        return androidx.core.view.ViewCompat.getLayoutDirection(view);
    }
}
