/*
 * Runs at most once: builds a worker from the factory, marks itself started, hands a
 * CallbackRunner for that worker to the executor and drops the factory.
 */
package app.keystore;

import java.util.concurrent.Executor;

public class SessionStarter implements Runnable {

    private SessionFactory2 factory;
    private final Executor executor;
    private boolean started = false;

    public SessionStarter(final SessionFactory2 p_factory1, final Executor p_executor2) {
        factory = p_factory1;
        executor = p_executor2;
    }

    @Override
    public void run() {
        if (started) {
            throw new IllegalStateException(StringDecoder2.decodeText("", (char) (CharKeyOne.nextChar() ^ 0xb6197111), (char) (XorKeyC.nextXor() ^ 0xc160dc9e)));
        }
        // started is set only after createWorker returns, so a throwing factory leaves run
        // callable again.
        final Worker worker = factory.createWorker();
        started = true;
        executor.execute(new CallbackRunner(worker));
        factory = null;
    }

    public boolean isStarted() {
        return started;
    }
}
