/*
 * Collects the configuration, push id, device, endpoint and secure-element values that make up an
 * endpoint's property set into one map keyed by EndpointApiProperty. buildSessionProperties pulls
 * the endpoint info, device info and configuration from an ApiSettingsProvider and hands them to
 * buildEndpointProperties. That method runs each put helper against a single TreeMap, so entries
 * come out sorted by key order and not by insertion order. Each helper writes different keys, so
 * the order of the helper calls does not change the result.
 */
package app.keystore;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.ApplicationProperty;
import com.assaabloy.mobilekeys.api.EndpointInfo;
import com.assaabloy.mobilekeys.endpointApi.dto.EndpointApiProperty;

import java.util.Map;
import java.util.TreeMap;

public final class EndpointPropertiesKt {
    private static final String decodedValueA = StringDecoder.decodeText("",
            (char) (MobileKeysSeeds.getCustomerId() ^ 0xb61971e9),
            (char) (MobileKeysSeeds.getCustomerId() ^ 0xb6197167));
    private static final String decodedValueB = StringDecoder.decode("",
            (char) (MobileKeysSeeds.getCustomerId() ^ 0xb619711f),
            (char) (TransportFactoryApi.getPlus() ^ 0xc160dcb3),
            (char) (MobileKeysSeeds.getCustomerId() ^ 0xb6197162));
    private static final String ssdDiversificationData = null;

    private EndpointPropertiesKt() {}

    /**
     * The configuration is not null-checked here, unlike endpoint and device info, so callers must
     * always supply one.
     */
    private static void putConfiguration(ApiConfiguration configuration, Map<EndpointApiProperty, String> endpointProperties) {
        endpointProperties.put(EndpointApiProperty.APPLICATION_VERSION, configuration.applicationDescription());
        endpointProperties.put(EndpointApiProperty.APPLICATION_ID, configuration.applicationId());
        endpointProperties.put(EndpointApiProperty.APP_ID_FOR_NOTIFICATION, configuration.appIdForNotification());
    }

    /**
     * A null endpoint info adds no endpoint keys. Otherwise the hash and encryption algorithms are
     * stored as the decimal text of their algorithm ids.
     */
    private static void putEndpointInfo(EndpointInfo endpointInfo, Map<EndpointApiProperty, String> endpointProperties) {
        if (endpointInfo == null) {
            return;
        }
        endpointProperties.put(EndpointApiProperty.HASH_ALG, String.valueOf(endpointInfo.getHashAlgorithm().algorithmId()));
        endpointProperties.put(EndpointApiProperty.ENC_ALG, String.valueOf(endpointInfo.getEncryptionAlgorithm().algorithmId()));
        endpointProperties.put(EndpointApiProperty.FILE_SYSTEM_SIZE, endpointInfo.getAllocatedFileSystemSize());
        endpointProperties.put(EndpointApiProperty.SEOS_VERSION, endpointInfo.getEndpointAppVersion());
        endpointProperties.put(EndpointApiProperty.TOOLS_VERSION, endpointInfo.getToolsVersion());
        endpointProperties.put(EndpointApiProperty.FILE_SYSTEM_VERSION, endpointInfo.getFileSystemVersion());
        // The SNMP username is only sent while the endpoint is not yet personalized.
        if (!endpointInfo.isPersonalized()) {
            endpointProperties.put(EndpointApiProperty.SNMP_USERNAME, endpointInfo.getUsername());
        }
        // The endpoint id is left out when the Seos id is null or equals one fixed decoded value.
        if (endpointInfo.getSeosId() != null && !endpointInfo.getSeosId().equals(StringDecoder.decodeText("", (char) (TransportFactoryApi.getPlus() ^ 0xc160dcd4), (char) (TransportFactoryApi.getPlus() ^ 0xc160dc9c)))) {
            endpointProperties.put(EndpointApiProperty.ENDPOINT_ID, endpointInfo.getSeosId());
        }
    }

    /**
     * A null device info adds no device keys. Boolean capabilities are stored as "true" or "false"
     * text.
     */
    private static void putDeviceInfo(DeviceInfo deviceInfo, Map<EndpointApiProperty, String> endpointProperties) {
        if (deviceInfo == null) {
            return;
        }
        endpointProperties.put(EndpointApiProperty.OS_VERSION, deviceInfo.osVersion());
        endpointProperties.put(EndpointApiProperty.PUSH_PROVIDER, deviceInfo.pushProvider());
        endpointProperties.put(EndpointApiProperty.BLE_CAPABILITY, Boolean.toString(deviceInfo.bleCapable()));
        endpointProperties.put(EndpointApiProperty.HCE_CAPABILITY, Boolean.toString(deviceInfo.hceCapable()));
        // NFC capability is always reported as unavailable
        endpointProperties.put(EndpointApiProperty.NFC_CAPABILITY, Boolean.toString(Boolean.FALSE.booleanValue()));
        endpointProperties.put(EndpointApiProperty.OPEN_MOBILE_API, deviceInfo.openMobileApi());
        endpointProperties.put(EndpointApiProperty.DEVICE_MANUFACTURER, deviceInfo.deviceManufacturer());
        endpointProperties.put(EndpointApiProperty.DEVICE_MODEL, deviceInfo.deviceModel());
        endpointProperties.put(EndpointApiProperty.SIM_OPERATOR, deviceInfo.simOperator());
        endpointProperties.put(EndpointApiProperty.ROOT_DETECTED, Boolean.toString(deviceInfo.rootDetected()));
        endpointProperties.put(EndpointApiProperty.MOBILE_SDK_VERSION, deviceInfo.mobileSdkVersion());
        endpointProperties.put(EndpointApiProperty.ACCESS_TOKEN, deviceInfo.accessToken());
    }

    /**
     * Always writes the same fixed secure-element type and issuer id. The SSD diversification
     * entry is written with the null field, which a TreeMap accepts as a value.
     */
    private static void putSecureElementInfo(Map<EndpointApiProperty, String> endpointProperties) {
        endpointProperties.put(EndpointApiProperty.SECURE_ELEMENT_TYPE, StringDecoder.decodeText("", (char) (MobileKeysSeeds.getCustomerId() ^ 0xb61971c7), (char) (TransportFactoryApi.getPlus() ^ 0xc160dc9d)));
        endpointProperties.put(EndpointApiProperty.SSD_DIVERSIFICATION_DATA, ssdDiversificationData);
        endpointProperties.put(EndpointApiProperty.SECURE_ELEMENT_ISSUER_ID, StringDecoder.decode("", (char) (MobileKeysSeeds.getCustomerId() ^ 0xb6197145), (char) (MobileKeysSeeds.getCustomerId() ^ 0xb61971bc), (char) (MobileKeysSeeds.getCustomerId() ^ 0xb6197167)));
    }

    /**
     * Only PUSH_ID entries are used and all other keys are ignored. If several PUSH_ID entries are
     * present, the last one in the array wins. A null array adds nothing.
     */
    private static void putApplicationProperties(ApplicationProperty[] additionalProperties, Map<EndpointApiProperty, String> endpointProperties) {
        if (additionalProperties != null) {
            for (ApplicationProperty applicationProperty : additionalProperties) {
                if (applicationProperty.key() == ApplicationProperty.Key.PUSH_ID) {
                    endpointProperties.put(EndpointApiProperty.PUSH_ID, applicationProperty.value());
                }
            }
        }
    }

    /**
     * Endpoint and device info may be null, and their keys are then simply absent. The map
     * returned is a new TreeMap on every call.
     */
    public static Map<EndpointApiProperty, String> buildEndpointProperties(EndpointInfo endpointInfo, DeviceInfo deviceInfo, ApiConfiguration apiConfiguration, ApplicationProperty[] additionalProperties) {
        Map<EndpointApiProperty, String> treeMap = new TreeMap<>();
        putConfiguration(apiConfiguration, treeMap);
        putApplicationProperties(additionalProperties, treeMap);
        putDeviceInfo(deviceInfo, treeMap);
        putEndpointInfo(endpointInfo, treeMap);
        putSecureElementInfo(treeMap);
        return treeMap;
    }

    /**
     * The varargs are passed through as the additional properties array, so calling with no extra
     * properties yields an empty array and no PUSH_ID entry.
     */
    public static Map<EndpointApiProperty, String> buildSessionProperties(ApiSettingsProvider apiService, ApplicationProperty... additionalProperties) {
        return buildEndpointProperties(apiService.getEndpointInfo(), apiService.getDeviceInfo(), apiService.getConfiguration(), additionalProperties);
    }
}
