package app.keystore;

import com.assaabloy.mobilekeys.api.tsm.Environment;
import java.util.Arrays;
import java.util.List;

/**
 * The endpoint server environments by the code the secure element stores. The vendor's servers cannot be had here:
 * the base URL is the setting (system property) {@value #ENDPOINT_URL_PROPERTY}.
 */
public final class Constants {
    public static final String ENDPOINT_URL_PROPERTY = "mobilekeys.endpoint.url";

    public static final int PRODUCTION = 0;
    public static final int TEST = 1;

    private Constants() {
    }

    public static List<Environment> environments() {
        String url = System.getProperty(ENDPOINT_URL_PROPERTY, "http://localhost");
        return Arrays.asList(new Environment(PRODUCTION, "Production", url, null), new Environment(TEST, "Test", url, null));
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
