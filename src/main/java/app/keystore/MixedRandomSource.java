package app.keystore;

/**
 * Adds no members of its own.
 */
public interface MixedRandomSource extends SlotCipherRef {
}
