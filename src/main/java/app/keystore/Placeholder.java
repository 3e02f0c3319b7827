package app.keystore;

/**
 * Final class with no members; it cannot be subclassed.
 */
public final class Placeholder {
}
