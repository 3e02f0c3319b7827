package app.keystore;

/** A byte pattern searched for in a file. */
public class PatternScanner {
    private final byte[] pattern;

    public PatternScanner(byte[] pattern) {
        this.pattern = pattern.clone();
    }

    public byte[] getPattern() {
        return pattern.clone();
    }
}
