package app.keystore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Work handed to the main looper: a stopped task queue and a background task that has no result. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundWorkTest {

    @Test
    public void aStoppedQueueDropsTheTasksStillWaiting() {
        HandlerTaskQueue queue = new HandlerTarget(new Handler(Looper.getMainLooper()));
        AtomicInteger ran = new AtomicInteger();
        assertTrue(queue.post(ran::incrementAndGet));
        assertTrue(queue.postDelayed(ran::incrementAndGet, 1000));

        assertTrue(queue.stopWith(() -> ran.addAndGet(10)));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));

        assertEquals(10, ran.get());
        assertFalse(queue.post(ran::incrementAndGet));
    }

    @Test
    public void aTaskWithoutAResultCallsTheErrorHandler() {
        AtomicBoolean failed = new AtomicBoolean();
        AtomicBoolean succeeded = new AtomicBoolean();
        AsyncTaskFactoryKt.createAsyncTask(() -> null, error -> {
            failed.set(error == null);
            return kotlin.Unit.INSTANCE;
        }, result -> {
            succeeded.set(true);
            return kotlin.Unit.INSTANCE;
        }).executeOnExecutor(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(failed.get());
        assertFalse(succeeded.get());
    }
}
