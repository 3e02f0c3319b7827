package app.keystore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import org.junit.Test;

/** Retry and timeout policies: the update job's back-off and the one-card-session-at-a-time handle. */
public class RetryAndTimeoutTest {

    /** Records the delays asked for; {@link #drain()} runs the scheduled work without waiting. */
    private static final class RecordingScheduler extends ScheduledThreadPoolExecutor {
        final List<Long> delays = new ArrayList<>();
        private final List<Runnable> pending = new ArrayList<>();

        RecordingScheduler() {
            super(1);
        }

        @Override
        public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
            delays.add(unit.toMillis(delay));
            pending.add(command);
            return null;
        }

        void drain() {
            while (!pending.isEmpty()) {
                pending.remove(0).run();
            }
        }

        @Override
        public void execute(Runnable command) {
            command.run();
        }
    }

    private static Worker outcome(AtomicInteger delivered, boolean finished) {
        return new Worker() {
            @Override
            public void execute() {
                delivered.incrementAndGet();
            }

            @Override
            public boolean isFinished() {
                return finished;
            }
        };
    }

    @Test
    public void failingJobIsRetriedThreeTimesWithDoublingDelaysThenReported() throws Exception {
        RecordingScheduler scheduler = new RecordingScheduler();
        AtomicInteger attempts = new AtomicInteger();
        AtomicInteger delivered = new AtomicInteger();
        RetryingFutureTask task = new RetryingFutureTask(scheduler, () -> {
            attempts.incrementAndGet();
            return new RetryingFutureTask.TaskResult(false, outcome(delivered, false));
        }, RetryConfig.createDefault());

        task.run();
        scheduler.drain();

        assertEquals(4, attempts.get());
        assertEquals(List.of(3000L, 6000L, 12000L), scheduler.delays);
        assertEquals(1, delivered.get());
        assertFalse(task.get(1, TimeUnit.SECONDS).succeeded);
        scheduler.shutdownNow();
    }

    @Test
    public void jobThatSucceedsOnRetryDeliversItsResultOnce() throws Exception {
        RecordingScheduler scheduler = new RecordingScheduler();
        AtomicInteger attempts = new AtomicInteger();
        AtomicInteger delivered = new AtomicInteger();
        RetryingFutureTask task = new RetryingFutureTask(scheduler, () -> {
            if (attempts.incrementAndGet() < 2) {
                throw new IllegalStateException("server busy");
            }
            return new RetryingFutureTask.TaskResult(true, outcome(delivered, true));
        }, RetryConfig.createDefault());

        task.run();
        scheduler.drain();

        assertEquals(List.of(3000L), scheduler.delays);
        assertEquals(1, delivered.get());
        assertTrue(task.get().succeeded);
        scheduler.shutdownNow();
    }

    @Test
    public void connectionHandleHoldsOffOtherSessionsAndDetectsAStuckHolder() {
        AtomicLong now = new AtomicLong(1_000);
        ConnectionHandle handle = new ConnectionHandle(now::get);
        Object nfc = new Object();
        Object ble = new Object();

        assertTrue(handle.tryAcquire(nfc));
        assertFalse(handle.tryAcquire(ble));
        assertFalse(handle.release(ble, 0));
        assertTrue(handle.release(nfc, 500));
        now.addAndGet(499);
        assertFalse("back-off after release", handle.tryAcquire(ble));
        now.addAndGet(1);
        assertTrue(handle.tryAcquire(ble));

        now.addAndGet(20_001);
        try {
            handle.tryAcquire(nfc);
            fail("a session held past the acquire window must be reported");
        } catch (IllegalStateException expected) {
            assertTrue(handle.isHeldBy(ble));
        }
    }
}
