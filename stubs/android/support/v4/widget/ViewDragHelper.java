/*
 * Stand-in for the Android support library's android.support.v4.widget.ViewDragHelper (com.android.support:support-core-ui),
 * which is served only from Google's Maven repository, not Maven Central. SwipeLayout (com.daimajia.swipelayout) was built
 * against it; this one keeps only the members SwipeLayout calls and hands each on to androidx's
 * androidx.customview.widget.ViewDragHelper, which does the dragging.
 */
package android.support.v4.widget;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class ViewDragHelper {

    /**
     * The drag callbacks. Being androidx's Callback, a subclass's overrides (tryCaptureView, clampViewPosition...,
     * onViewReleased ...) are called by the androidx helper directly.
     */
    public abstract static class Callback extends androidx.customview.widget.ViewDragHelper.Callback {
    }

    private final androidx.customview.widget.ViewDragHelper helper;

    private ViewDragHelper(androidx.customview.widget.ViewDragHelper helper) {
        this.helper = helper;
    }

    public static ViewDragHelper create(ViewGroup forParent, Callback cb) {
        return new ViewDragHelper(androidx.customview.widget.ViewDragHelper.create(forParent, cb));
    }

    public float getMinVelocity() {
        return helper.getMinVelocity();
    }

    public boolean smoothSlideViewTo(View child, int finalLeft, int finalTop) {
        return helper.smoothSlideViewTo(child, finalLeft, finalTop);
    }

    public boolean continueSettling(boolean deferCallbacks) {
        return helper.continueSettling(deferCallbacks);
    }

    public void processTouchEvent(MotionEvent ev) {
        helper.processTouchEvent(ev);
    }
}
