/*
 * Declares one abstract decode step taking text, key and fallback.
 */
package app.keystore;

public abstract class StringDecoder4 {
    public abstract String decodeWithStepB(String text, char key, char fallback);
}
