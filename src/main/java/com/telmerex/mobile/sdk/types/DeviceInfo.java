package com.telmerex.mobile.sdk.types;

import com.telmerex.mobile.sdk.file.OsType;
import com.telmerex.mobile.sdk.file.PushProvider;
import com.telmerex.mobile.sdk.model2.RfInterfaces;
import com.telmerex.mobile.sdk.model2.SecurityCategory2;

/**
 * Device information the SDK keeps and uploads to the backend. A complete instance holds every
 * value; an incomplete one only the values that changed (see {@link #merge}).
 */
public class DeviceInfo {
    private String manufacturer;
    private String model;
    private String osVersion;
    private String serialNumber;
    private PushProvider pushProvider;
    private String pushToken;
    private RfInterfaces rfInterfaces;
    private OsType osType;
    private SecurityCategory2 securityCategory;
    private boolean complete = false;
    private boolean modified = true;

    public DeviceInfo() {
    }

    public DeviceInfo(String manufacturer, String model, String osVersion, String serialNumber,
                      PushProvider pushProvider, String pushToken, RfInterfaces rfInterfaces,
                      OsType osType, SecurityCategory2 securityCategory) {
        this.manufacturer = manufacturer;
        this.model = model;
        this.osVersion = osVersion;
        this.serialNumber = serialNumber;
        this.pushProvider = pushProvider;
        this.pushToken = pushToken;
        this.rfInterfaces = rfInterfaces;
        this.osType = osType;
        this.securityCategory = securityCategory;
        this.complete = true;
    }

    /** Values of {@code update} over those of {@code base}; modified when any value differs. */
    public static DeviceInfo merge(DeviceInfo base, DeviceInfo update) {
        DeviceInfo result = new DeviceInfo(base.manufacturer, base.model, base.osVersion, base.serialNumber,
                base.pushProvider, base.pushToken, base.rfInterfaces, base.osType, base.securityCategory);
        result.modified = false;
        if (update.manufacturer != null && !update.manufacturer.equals(result.manufacturer)) { result.manufacturer = update.manufacturer; result.modified = true; }
        if (update.model != null && !update.model.equals(result.model)) { result.model = update.model; result.modified = true; }
        if (update.osVersion != null && !update.osVersion.equals(result.osVersion)) { result.osVersion = update.osVersion; result.modified = true; }
        if (update.serialNumber != null && !update.serialNumber.equals(result.serialNumber)) { result.serialNumber = update.serialNumber; result.modified = true; }
        if (update.pushProvider != null && update.pushProvider != result.pushProvider) { result.pushProvider = update.pushProvider; result.modified = true; }
        if (update.pushToken != null && !update.pushToken.equals(result.pushToken)) { result.pushToken = update.pushToken; result.modified = true; }
        if (update.rfInterfaces != null && !update.rfInterfaces.equals(result.rfInterfaces)) { result.rfInterfaces = update.rfInterfaces; result.modified = true; }
        if (update.osType != null && update.osType != result.osType) { result.osType = update.osType; result.modified = true; }
        if (update.securityCategory != null && update.securityCategory != result.securityCategory) { result.securityCategory = update.securityCategory; result.modified = true; }
        return result;
    }

    public String getManufacturer() { return manufacturer; }
    public void setManufacturer(String manufacturer) { this.manufacturer = manufacturer; }
    public String getModel() { return model; }
    public void setModel(String model) { this.model = model; }
    public String getOsVersion() { return osVersion; }
    public void setOsVersion(String osVersion) { this.osVersion = osVersion; }
    public String getSerialNumber() { return serialNumber; }
    public void setSerialNumber(String serialNumber) { this.serialNumber = serialNumber; }
    public PushProvider getPushProvider() { return pushProvider; }
    public void setPushProvider(PushProvider pushProvider) { this.pushProvider = pushProvider; }
    public String getPushToken() { return pushToken; }
    public void setPushToken(String pushToken) { this.pushToken = pushToken; }
    public RfInterfaces getRfInterfaces() { return rfInterfaces; }
    public void setRfInterfaces(RfInterfaces rfInterfaces) { this.rfInterfaces = rfInterfaces; }
    public OsType getOsType() { return osType; }
    public void setOsType(OsType osType) { this.osType = osType; }
    public SecurityCategory2 getSecurityCategory() { return securityCategory; }
    public void setSecurityCategory(SecurityCategory2 securityCategory) { this.securityCategory = securityCategory; }
    public boolean isComplete() { return complete; }
    public void setComplete(boolean complete) { this.complete = complete; }
    public boolean isModified() { return modified; }
}
