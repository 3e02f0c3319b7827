package app.keystore;

/** One-key decoder of an obfuscated string: the second table of {@link StringDecoder2}. */
public abstract class StringDecoder3 {
    public abstract String decode(String encoded, char key);
}
