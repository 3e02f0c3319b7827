/*
 * Stand-in for the Android support library's android.support.v4.view.GravityCompat (com.android.support:support-compat),
 * which is served only from Google's Maven repository, not Maven Central. Keeps only the member SwipeLayout
 * (com.daimajia.swipelayout) calls and hands it on to androidx.core.view.GravityCompat.
 */
package android.support.v4.view;

public class GravityCompat {

    public static int getAbsoluteGravity(int gravity, int layoutDirection) {
        return androidx.core.view.GravityCompat.getAbsoluteGravity(gravity, layoutDirection);
    }
}
