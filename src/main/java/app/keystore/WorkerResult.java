package app.keystore;

/** Outcome of a job: {@link #execute()} reports it to the caller's callback, {@link #isFinished()} tells whether it succeeded. */
public interface WorkerResult extends Worker {
}
