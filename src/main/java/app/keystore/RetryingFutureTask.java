/*
 * Runs a callable repeatedly on a scheduled executor until it reports success or its retries run
 * out. The wait grows by a fixed factor between attempts. Because run is overridden, the future
 * completes only when set is called. On completion, any worker carried in the result is handed to
 * the executor.
 */
package app.keystore;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RetryingFutureTask extends FutureTask<RetryingFutureTask.TaskResult> {
    private static final Logger logger = LoggerFactory.getLogger(RetryingFutureTask.class);

    private final Callable<TaskResult> task;
    private final ScheduledExecutorService executor;
    private final RetryConfig policy;

    public static final TaskResult NO_RESULT = new TaskResult(false, null);
    /**
     * Starts at the configured timeout and is multiplied after each reschedule. For example, a
     * timeout of 100 and a factor of 2 give waits of 100, 200 and 400.
     */
    private int currentDelay;
    private int failureCount = 0;

    public RetryingFutureTask(ScheduledExecutorService scheduler, Callable<TaskResult> runnable, RetryConfig config) {
        // The callable is also kept in task, because run calls it directly instead of using
        // FutureTask's own run.
        super(runnable);
        this.task = runnable;
        this.executor = scheduler;
        this.policy = config;
        this.currentDelay = this.policy.getTimeout();
    }

    private void dispatchResult(Worker payload) {
        if (payload != null) {
            executor.execute(new CallbackRunner(payload));
        }
    }


    private void scheduleNext() {
        executor.schedule(this, this.currentDelay, this.policy.getTimeUnit());
        this.currentDelay *= this.policy.getMinDelay();
    }

    @Override
    public void run() {
        TaskResult result = NO_RESULT;
        try {
            // A thrown exception leaves result as NO_RESULT, which counts as a failure with no
            // payload.
            result = this.task.call();
        } catch (Exception e) {
            // a failing call counts as an unsuccessful attempt
        }
        if (result.succeeded == false) {
            // With maxRetries 2, the first and second failures reschedule and the third completes
            // the future. That makes at most maxRetries plus one calls.
            if (++failureCount <= this.policy.getMaxRetries()) {
                scheduleNext();
            } else {
                // NO_RESULT carries a null payload, so dispatchResult skips it and only the future
                // is set.
                dispatchResult(result.payload);
                super.set(result);
            }
        } else {
            dispatchResult(result.payload);
            super.set(result);
        }
    }

    public static class TaskResult {
        public final boolean succeeded;
        public final Worker payload;

        public TaskResult(boolean succeeded, Worker payload) {
            this.succeeded = succeeded;
            this.payload = payload;
        }
    }
}
