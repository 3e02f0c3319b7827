package app.keystore;

/**
 * Marker interface.
 */
public interface Tagged
{

}
