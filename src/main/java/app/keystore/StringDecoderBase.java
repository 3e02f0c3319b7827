package app.keystore;

/** Two-key decoder whose keys are a bias and a per-position step. */
public abstract class StringDecoderBase extends StringDecoder4 {
    public abstract String transform(String encoded, char bias, char step);

    @Override
    public String decodeWithStepB(String encoded, char bias, char step) {
        return transform(encoded, bias, step);
    }
}
