/*
 * Sends the endpoint's properties to the server with a PUT, and skips the request when their
 * digest matches the one saved after the last successful send. execute builds the property map
 * from endpoint info, device info, configuration and the extra ApplicationProperty values given to
 * the constructor. It wraps the map in an UpdateProperties JSON body and sends it with the
 * device's access token. The URL comes from the endpoint's direct download URL and Seos id. Each
 * outcome is returned as an ErrorResult bound to the callback, and an ApiException is attached
 * only on failure.
 */
package app.keystore;

import com.assaabloy.mobilekeys.api.ApplicationProperty;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.endpointApi.dto.EndpointApiProperty;
import com.assaabloy.mobilekeys.endpointApi.dto.UpdateProperties;
import com.google.gson.Gson;

import java.nio.charset.Charset;
import java.util.Map;
import java.util.zip.Adler32;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetupExecutor implements SessionFactory2 {
    private static final Logger LOGGER = LoggerFactory.getLogger(EndpointHttpClient.class);

    private final ApplicationProperty[] properties;
    private final CertificateStore gateway;
    private final MobileKeysCallback callback;
    private final ApiSettingsProvider seosSession;

    public SetupExecutor(CertificateStore gateway, MobileKeysCallback callback, ApiSettingsProvider seosStorage, ApplicationProperty... properties) {
        this.gateway = gateway;
        this.callback = callback;
        this.seosSession = seosStorage;
        this.properties = properties;
    }

    private String buildRequestUrl() {
        return UrlFormatter.formatUrl(
                seosSession.getEndpointInfo().getDirectDownloadURL(),
                seosSession.getEndpointInfo().getSeosId());
    }

    /**
     * Runs Adler-32 over each non-null, non-empty value, in the map's iteration order. Keys are
     * ignored, so maps whose values join to the same bytes give equal sums. An empty map gives 1,
     * the Adler-32 starting value.
     */
    public static long checksumProperties(Map<EndpointApiProperty, String> properties) {
        Adler32 adler32 = new Adler32();
        for (String property : properties.values()) {
            if (property != null && !property.isEmpty()) {
                adler32.update(property.getBytes(Charset.forName(StringDecoder2.decodeText("", (char) (XorKeyD.xorKeyD() ^ 0x478fad5e), (char) (CharKeyOne.charKeyC() ^ 0xb619716f)))));
            }
        }

        return adler32.getValue();
    }

    @Override
    public SetupHandler execute() {
        Map<EndpointApiProperty, String> dataProperties = EndpointPropertiesKt.buildEndpointProperties(
                seosSession.getEndpointInfo(),
                seosSession.getDeviceInfo(),
                seosSession.getConfiguration(),
                properties);

        // Compared as a string with the checksum saved after the last successful PUT, so the
        // digest format must stay stable between runs.
        String checksumString = MapDigestKtKt.digest(dataProperties);
        if (checksumString.equals(seosSession.getDeviceInfo().getStoredChecksum())) {
            // properties unchanged since the last sync
            return new ErrorResult(callback);
        }

        try {

            String requestBody = new Gson().toJson(new UpdateProperties().withProperties(dataProperties));

            HttpResponse response = gateway.executeRequest(buildRequestUrl(), requestBody, CertificateStore.HttpMethod.PUT, seosSession.getDeviceInfo().getAccessToken());

            // On a non-success response the result carries INTERNAL_ERROR with the status text and
            // body. The stored checksum is not updated, so the next call sends the request again.
            if (!response.isSuccess()) {
                return new ErrorResult(callback, new ApiException(InternalErrorCode.INTERNAL_ERROR, StringDecoder2.decode("", (char) (XorKeyD.xorKeyD() ^ 0x478fadb9), (char) (CharKeyProvider.charKeyB() ^ 0xe2ad923f), (char) (XorKeyD.xorKeyD() ^ 0x478fad18)) + response.getStatusText() + StringDecoder2.decode("", (char) (XorKeyD.xorKeyD() ^ 0x478fad37), (char) (CharKeyOne.charKeyC() ^ 0xb61971f6), (char) (CharKeyOne.charKeyC() ^ 0xb6197167)) + response.getBody()));
            }

            // Saved only after a successful response; this is what lets an unchanged property set
            // skip the request next time.
            seosSession.getDeviceInfo().setStoredChecksum(checksumString);

            // The last sync time is recorded against the Seos id only when the endpoint is
            // personalized.
            if (seosSession.getEndpointInfo().isPersonalized()) {
                seosSession.getDeviceInfo()
                        .setLastSync(seosSession.getEndpointInfo().getSeosId(), System.currentTimeMillis());
            }

        } catch (BleException se) {

            se.getMessage();

            // A BleException from the request becomes SERVER_COMMUNICATION_FAILED with the cause
            // attached, and neither the checksum nor the sync time is stored.
            return new ErrorResult(callback, new ApiException(InternalErrorCode.SERVER_COMMUNICATION_FAILED, se));
        }

        return new ErrorResult(callback);
    }
}
