package app.keystore;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.EndpointInfo;

public class ApiSettingsProvider {

    private final EndpointInfo endpointInfo;
    private final DeviceInfoSource deviceInfoSource;
    private final DeviceInfo deviceInfo;
    private final ApiConfiguration configuration;

    public ApiSettingsProvider(EndpointInfo endpointInfo, DeviceInfo deviceInfo, ApiConfiguration configuration, DeviceInfoSource source) {
        this.endpointInfo = endpointInfo;
        this.deviceInfo = deviceInfo;
        this.configuration = configuration;
        this.deviceInfoSource = source;
    }

    public DeviceInfoSource getDeviceInfoSource(){
        return deviceInfoSource;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public ApiConfiguration getConfiguration() {
        return configuration;
    }

    public EndpointInfo getEndpointInfo() {
        return endpointInfo;
    }
}
