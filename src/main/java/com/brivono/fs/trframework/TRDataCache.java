package com.brivono.fs.trframework;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A cache of read-only stored data to speed up re-reading.
 */
class TRDataCache {
    /**
     * The singleton instance.
     */
    private static final TRDataCache INSTANCE_LOCK = new TRDataCache();

    /**
     * Typed get for singleton.
     *
     * @return The single instance.
     */
    static synchronized TRDataCache getInstance() {
        return INSTANCE_LOCK;
    }

    private Boolean pinCodeReleaseShackleEnabled = null;
    private byte[] kPinToken = null;
    private byte[] kPinEncrypted = null;
    private byte[] legacyCookieType0 = null;
    private byte[] legacyCookieType1 = null;
    private NextGenCredential.KeyIdentityCredential keyIdentityCredential = null;
    private NextGenCredential.KeyConfigurationCredential keyConfigurationCredential = null;

    private final HashMap pdaEncryptionKeys = new HashMap();
    private final HashMap legacyDevicePermissionCache = new HashMap();
    private final HashMap legacyOwnerPermissionCache = new HashMap();
    private final HashMap protobufDevicePermissionCache = new HashMap();
    private final HashMap protobufOwnerPermissionCache = new HashMap();

    boolean isPinCodeReleaseShackleEnabled2() {
        if (pinCodeReleaseShackleEnabled == null) {
            pinCodeReleaseShackleEnabled = TRDatabase.sharedInstance().isPinCodeReleaseShackleEnabled();
        }

        return pinCodeReleaseShackleEnabled;
    }

    /** Whether discovery lists owner (system wide) permissions by default: the stored default, else no. */
    boolean getIncludeOwnerPermissions() {
        Boolean value = TRDatabase.sharedInstance().getDefaultIncludeOwnerPermissions();
        return value != null && value;
    }

    byte[] getKPinToken2() {
        if (kPinToken == null) {
            kPinToken = TRDatabase.sharedInstance().getKPinToken();
        }

        return kPinToken;
    }

    byte[] getKPinEncrypted2() {
        if (kPinEncrypted == null) {
            kPinEncrypted = TRDatabase.sharedInstance().getKPinEncrypted();
        }

        return kPinEncrypted;
    }

    byte[] getLegacyCookieType1() {
        if (legacyCookieType1 == null) {
            legacyCookieType1 = TRDatabase.sharedInstance().getFirstRawCookieOfLegacyType(0x01);
        }

        return legacyCookieType1;
    }

    byte[] getLegacyCookieType0() {
        if (legacyCookieType0 == null) {
            legacyCookieType0 = TRDatabase.sharedInstance().getFirstRawCookieOfLegacyType(0x00);
        }

        return legacyCookieType0;
    }

    void refresh() {
        clearAll();
        isPinCodeReleaseShackleEnabled2();
        getKPinToken2();
        getKPinEncrypted2();
        getLegacyCookieType0();
        getLegacyCookieType1();
        getKeyIdentityCredential();
        getKeyConfigurationCredential();
    }

    NextGenCredential.KeyConfigurationCredential getKeyConfigurationCredential() {
        if (this.keyConfigurationCredential == null) {
            Object credentialData = ProtobufUtils.parseCredentialData(TRDatabase.sharedInstance()
                    .getFirstRawCookieOfProtobufType(NextGenCredential.CredentialType.KeyConfiguration), 0x02);
            if (credentialData instanceof NextGenCredential.KeyConfigurationCredential) {
                this.keyConfigurationCredential = (NextGenCredential.KeyConfigurationCredential) credentialData;
            }
        }

        return this.keyConfigurationCredential;
    }

    NextGenCredential.KeyIdentityCredential getKeyIdentityCredential() {
        if (this.keyIdentityCredential == null) {
            Object credentialData = ProtobufUtils.parseCredentialData(TRDatabase.sharedInstance()
                    .getFirstRawCookieOfProtobufType(NextGenCredential.CredentialType.KeyIdentity), 0x01);
            if (credentialData instanceof NextGenCredential.KeyIdentityCredential) {
                this.keyIdentityCredential = (NextGenCredential.KeyIdentityCredential) credentialData;
            }
        }

        return this.keyIdentityCredential;
    }

    void clearAll() {
        this.pinCodeReleaseShackleEnabled = null;
        this.kPinToken = null;
        this.kPinEncrypted = null;
        this.legacyCookieType0 = null;
        this.legacyCookieType1 = null;
        this.keyIdentityCredential = null;
        this.keyConfigurationCredential = null;

        this.pdaEncryptionKeys.clear();
        this.legacyDevicePermissionCache.clear();
        this.legacyOwnerPermissionCache.clear();
        this.protobufDevicePermissionCache.clear();
        this.protobufOwnerPermissionCache.clear();
    }

    @SuppressWarnings("unchecked")
    ArrayList getLegacyDevicePermissionCookies(long deviceSerial) {
        ArrayList cachedList = (ArrayList) this.legacyDevicePermissionCache.get(deviceSerial);

        if (cachedList == null) {
            cachedList = TRDatabase.sharedInstance()
                    .listLegacyKeyDevicePermissionCookiesForKeyboxSerialNumber(deviceSerial);
            this.legacyDevicePermissionCache.put(deviceSerial, cachedList);
        }

        return cachedList;
    }

    @SuppressWarnings("unchecked")
    ArrayList getLegacyOwnerPermissionCookies(long ownerID) {
        ArrayList cachedList = (ArrayList) this.legacyOwnerPermissionCache.get(ownerID);

        if (cachedList == null) {
            cachedList = TRDatabase.sharedInstance().listLegacyKeyOwnerPermissionCookies(ownerID);
            this.legacyOwnerPermissionCache.put(ownerID, cachedList);
        }

        return cachedList;
    }

    @SuppressWarnings("unchecked")
    byte[] getLegacyPdaEncryptionKey(long now) {
        byte[] data = (byte[]) this.pdaEncryptionKeys.get(now);
        if (data == null) {
            data = TRDatabase.sharedInstance().fetchLegacyPdaEncryptionKey(now);
            this.pdaEncryptionKeys.put(now, data);
        }

        return data;
    }

    @SuppressWarnings("unchecked")
    ArrayList getProtobufDevicePermissionCookies(long deviceSerial) {
        ArrayList cachedList = (ArrayList) this.protobufDevicePermissionCache.get(deviceSerial);

        if (cachedList == null) {
            cachedList = TRDatabase.sharedInstance()
                    .listProtobufKeyDevicePermissionCookiesForKeyboxSerialNumber(deviceSerial);
            this.protobufDevicePermissionCache.put(deviceSerial, cachedList);
        }

        return cachedList;
    }

    @SuppressWarnings("unchecked")
    ArrayList getProtobufOwnerPermissionCookies(long ownerID) {
        ArrayList cachedList = (ArrayList) this.protobufOwnerPermissionCache.get(ownerID);

        if (cachedList == null) {
            cachedList = TRDatabase.sharedInstance().listProtobufKeyOwnerPermissionCookies(ownerID);
            this.protobufOwnerPermissionCache.put(ownerID, cachedList);
        }

        return cachedList;
    }
}
