package app.keystore;

import com.assaabloy.mobilekeys.api.tsm.Environment;
import java.util.Arrays;
import java.util.List;

/**
 * The endpoint server environments by the code the secure element stores. The vendor's servers cannot be had here:
 * the base URL is the setting (system property) {@value #ENDPOINT_URL_PROPERTY}, the certificate pin (OkHttp form,
 * sha256/base64) the setting {@value #ENDPOINT_PIN_PROPERTY}; without a configured pin no HTTPS connection passes.
 */
public final class Constants {
    public static final String ENDPOINT_URL_PROPERTY = "mobilekeys.endpoint.url";
    public static final String ENDPOINT_PIN_PROPERTY = "mobilekeys.endpoint.pin";
    private static final String NO_PIN = "sha256/AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=";

    public static final int PRODUCTION = 0;
    public static final int TEST = 1;

    private Constants() {
    }

    public static List<Environment> environments() {
        String url = System.getProperty(ENDPOINT_URL_PROPERTY, "http://127.0.0.1");
        String pin = System.getProperty(ENDPOINT_PIN_PROPERTY, NO_PIN);
        return Arrays.asList(new Environment(PRODUCTION, "Production", url, pin), new Environment(TEST, "Test", url, pin));
    }

    public static Environment fromCode(int code) {
        for (Environment environment : environments()) {
            if (environment.code() == code) {
                return environment;
            }
        }
        return environments().get(PRODUCTION);
    }
}
