package app.keystore;

/** An EC key (ECKey role). */
public interface SeedSink {
}
