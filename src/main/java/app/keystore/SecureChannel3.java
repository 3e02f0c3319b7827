package app.keystore;

/**
 * Adds no members to Channel; TransformBase.attach accepts this type.
 */
public interface SecureChannel3 extends Channel 
{
}
