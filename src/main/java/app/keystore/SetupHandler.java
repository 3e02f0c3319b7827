package app.keystore;

/** Outcome of an endpoint setup or update job. */
public interface SetupHandler extends WorkerResult {
}
