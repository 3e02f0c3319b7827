package app.keystore;

import com.assaabloy.mobilekeys.api.ble.RssiConfiguration;
import com.assaabloy.mobilekeys.api.ble.profile.CommunicationProfileVersion;

import java.util.UUID;

/**
 * Class for containing details about device profile
 */
public class DeviceProfile {
    private final UUID serviceUuid;
    private final AdvertisementPacket profile;
    private final String name;
    private final Integer revision;

    // constructor of DeviceProfile
    public DeviceProfile(UUID serviceUuid, AdvertisementPacket profile, String name, Integer revision) {
        this.serviceUuid = serviceUuid;
        this.profile = profile;
        this.name = name;
        this.revision = revision;
    }

    public UUID getServiceUuid() {
        return serviceUuid;
    }

    public String getName() {
        return this.name;
    }

    // return the protocol version of advertisement packet
    public CommunicationProfileVersion getProtocolVersion() {
        return this.profile.getCommunicationProfileVersion();
    }

    // return the advertisement packet
    public AdvertisementPacket getProfile() {
        return this.profile;
    }

    // return the RSSI configuration of advertisement packet
    public RssiConfiguration getRssiConfiguration() {
        return this.profile.getRssiConfiguration();
    }

    // return the key data of advertisement packet
    public byte[] getEncodedData() {
        return this.profile.getKeyData();
    }

    public Integer getRevision() {
        return this.revision;
    }
}
