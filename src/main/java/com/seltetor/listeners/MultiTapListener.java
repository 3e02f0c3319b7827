/*
 * Runs an action once a view is clicked requiredTaps times with no gap longer than timeout
 * milliseconds. With 3 taps and 500 ms, three clicks each within 500 ms fire the action, while a
 * 600 ms pause starts the count over.
 */
package com.seltetor.listeners;

import android.os.Handler;
import android.view.View;

import com.seltetor.fragments.MainActivity;

public class MultiTapListener implements View.OnClickListener {
    private final MainActivity mainActivity;
    private final Runnable action;
    private final int requiredTaps;
    private final long timeout;
    private final Handler handler;
    private int tapCount;
    private Runnable resetTapCountRunnable;

    public MultiTapListener(MainActivity mainActivity, int requiredTaps, long timeout, Runnable action) {
        this.tapCount = 0;
        // The no-argument Handler binds to the constructing thread's looper, so the listener must
        // be built on a looper thread, normally the UI thread.
        this.handler = new Handler();

        this.mainActivity = mainActivity;
        this.requiredTaps = requiredTaps;
        this.timeout = timeout;
        this.action = action;

        initResetRunnable();
    }

    private void initResetRunnable() {
        this.resetTapCountRunnable = () -> tapCount = 0;
    }

    @Override
    public void onClick(View view) {
        tapCount++;
        handler.removeCallbacks(resetTapCountRunnable);

        // Short of the target, a fresh reset is scheduled; reaching it runs the action and
        // restarts the count.
        if (tapCount != requiredTaps) {
            handler.postDelayed(resetTapCountRunnable, timeout);
            return;
        }

        mainActivity.runOnUiThread(action);
        tapCount = 0;
    }
}
