/*
 * Task queue whose inherited handler field is set to the supplied Android Handler.
 */
package app.keystore;

import android.os.Handler;

public class HandlerTarget extends HandlerTaskQueue {
    public HandlerTarget(Handler handler) {
        this.handler = handler;
    }
}
