/*
 * Runs doInBackground on whatever thread calls run, then sends the task to a handler bound to the
 * main looper, so onPostExecute always runs on the main thread afterwards.
 */
package app.keystore;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public abstract class MainThreadTask implements Runnable {
    private static final MainLooperHandler MAIN_HANDLER = new MainLooperHandler();

    public abstract void doInBackground();

    public abstract void onPostExecute();

    private static class MainLooperHandler extends Handler {
        private static final int WHAT_DONE = 0;

        public MainLooperHandler() {
            super(Looper.getMainLooper());
        }

        @Override // android.os.Handler
        public void handleMessage(Message msg) {
            Object obj = msg.obj;
            // Only messages with what 0 that carry a MainThreadTask are handled; all others are
            // ignored.
            if ((obj instanceof MainThreadTask) && msg.what == 0) {
                ((MainThreadTask) obj).onPostExecute();
            }
        }
    }

    @Override // java.lang.Runnable
    public final void run() {
        doInBackground();
        Handler handler = MAIN_HANDLER;
        handler.sendMessage(handler.obtainMessage(0, this));
    }
}
