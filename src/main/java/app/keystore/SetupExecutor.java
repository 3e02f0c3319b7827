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
                seosSession.getSeosSession().getDirectDownloadURL(),
                seosSession.getSeosSession().getSeosId());
    }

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
        Map<EndpointApiProperty, String> dataProperties = PropertiesBuilder.buildProperties(
                seosSession.getSeosSession(),
                seosSession.getStorage(),
                seosSession.getDeviceInfo(),
                properties);

        String checksumString = PropertyDigest.digestMap(dataProperties);
        if (checksumString.equals(seosSession.getStorage().getStoredChecksum())) {
            // properties unchanged since the last sync
            return new ErrorResult(callback);
        }

        try {

            String requestBody = new Gson().toJson(new UpdateProperties().withProperties(dataProperties));

            ResponseStream response = gateway.executeRequest(buildRequestUrl(), requestBody, CertificateStore.HttpMethod.PUT, seosSession.getStorage().getAccessToken());

            if (!response.isSuccess()) {
                return new ErrorResult(callback, new ApiException(InternalErrorCode.INTERNAL_ERROR, StringDecoder2.decode("", (char) (XorKeyD.xorKeyD() ^ 0x478fadb9), (char) (CharKeyProvider.charKeyB() ^ 0xe2ad923f), (char) (XorKeyD.xorKeyD() ^ 0x478fad18)) + response.getStatusText() + StringDecoder2.decode("", (char) (XorKeyD.xorKeyD() ^ 0x478fad37), (char) (CharKeyOne.charKeyC() ^ 0xb61971f6), (char) (CharKeyOne.charKeyC() ^ 0xb6197167)) + response.getBody()));
            }

            seosSession.getStorage().setStoredChecksum(checksumString);

            if (seosSession.getSeosSession().isPersonalized()) {
                seosSession.getStorage()
                        .setLastSync(seosSession.getSeosSession().getSeosId(), System.currentTimeMillis());
            }

        } catch (ServerException se) {

            se.getMessage();

            return new ErrorResult(callback, new ApiException(InternalErrorCode.SERVER_COMMUNICATION_FAILED, se));
        }

        return new ErrorResult(callback);
    }
}
