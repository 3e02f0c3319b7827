package com.assaabloy.mobilekeys.api;

import app.keystore.DeviceInfo;
import app.keystore.SeosInfo;

import com.assaabloy.mobilekeys.api.tsm.Environment;
import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.HashAlgorithm;
import com.assaabloy.seos.access.domain.EndpointParameters;
import com.assaabloy.seos.access.domain.SelectionResult;

/** What the endpoint (the Seos applet and this device) reports about itself. */
public class EndpointInfo {
    private final SeosInfo seosInfo;
    private final Environment environment;
    private final EndpointParameters parameters;
    private final SelectionResult selectionResult;
    private final String directDownloadURL;
    private final DeviceInfo deviceInfo;

    public EndpointInfo(SeosInfo seosInfo, Environment environment, EndpointParameters parameters,
                        SelectionResult selectionResult, String directDownloadURL, DeviceInfo deviceInfo) {
        this.seosInfo = seosInfo;
        this.environment = environment;
        this.parameters = parameters;
        this.selectionResult = selectionResult;
        this.directDownloadURL = directDownloadURL;
        this.deviceInfo = deviceInfo;
    }

    public HashAlgorithm getHashAlgorithm() {
        return HashAlgorithm.fromId((int) parameters.number(EndpointParameters.HASH_ALGORITHM));
    }

    public EncryptionAlgorithm getEncryptionAlgorithm() {
        return EncryptionAlgorithm.fromId((int) parameters.number(EndpointParameters.ENCRYPTION_ALGORITHM));
    }

    public String getAllocatedFileSystemSize() {
        return String.valueOf(parameters.number(EndpointParameters.FILE_SYSTEM_SIZE));
    }

    public String getEndpointAppVersion() {
        return parameters.text(EndpointParameters.APP_VERSION);
    }

    public String getToolsVersion() {
        return parameters.text(EndpointParameters.TOOLS_VERSION);
    }

    public String getFileSystemVersion() {
        return parameters.text(EndpointParameters.FILE_SYSTEM_VERSION);
    }

    public String getUsername() {
        return parameters.text(EndpointParameters.USERNAME);
    }

    public boolean isPersonalized() {
        return parameters.number(EndpointParameters.PERSONALIZED) != 0;
    }

    public String getSeosId() {
        return seosInfo == null ? null : seosInfo.getId();
    }

    /** The endpoint server: the environment's URL, else the one stored for the device. */
    public String getServer() {
        if (environment != null) {
            return environment.url();
        }
        return deviceInfo == null ? null : deviceInfo.getServerUrl();
    }

    public String getDirectDownloadURL() {
        return directDownloadURL;
    }
}
