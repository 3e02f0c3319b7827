package app.keystore;

/**
 * A job of the endpoint setup or update chain. Its implementations name the one job method in five ways;
 * each name hands on to the next, and every implementation overrides one of them.
 */
public interface SessionFactory2 {
    default SetupHandler execute() {
        return (SetupHandler) executeSession();
    }

    default WorkerResult executeSession() {
        return (WorkerResult) createWorker();
    }

    default Worker createWorker() {
        return createSession();
    }

    default Worker createSession() {
        return nextHandler();
    }

    default SetupHandler nextHandler() {
        return execute();
    }
}
