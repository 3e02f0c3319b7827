package app.keystore;

public abstract class StringDecoder4 {
    public abstract String decodeText(String text, char key, char fallback);
}
