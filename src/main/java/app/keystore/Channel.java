package app.keystore;

/** Key of a cipher (javacard Key role as seen by the ciphers). */
public interface Channel {
    boolean isReady();
}
