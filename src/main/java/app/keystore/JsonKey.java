package app.keystore;

/** A key of a JSON object; its text is {@link #toString()}. */
public interface JsonKey {
}
