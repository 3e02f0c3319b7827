/*
 * Holds the endpoint info, device info, API configuration and SE connection given to the
 * constructor and returns each unchanged through its getter. All four fields are final, so the set
 * cannot be swapped after construction.
 */
package app.keystore;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.EndpointInfo;

public class ApiSettingsProvider {

    private final EndpointInfo endpointInfo;
    /**
     * Returned by getDeviceInfoSource and kept apart from deviceInfo, which the constructor takes
     * as a separate argument.
     */
    private final SeosSeConnection deviceInfoSource;
    private final DeviceInfo deviceInfo;
    private final ApiConfiguration configuration;

    public ApiSettingsProvider(EndpointInfo endpointInfo, DeviceInfo deviceInfo, ApiConfiguration configuration, SeosSeConnection source) {
        this.endpointInfo = endpointInfo;
        this.deviceInfo = deviceInfo;
        this.configuration = configuration;
        this.deviceInfoSource = source;
    }

    public SeosSeConnection getDeviceInfoSource(){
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
