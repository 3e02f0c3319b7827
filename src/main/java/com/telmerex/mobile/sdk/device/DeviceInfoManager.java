/*
 * Builds device descriptions from two sources, the Android Build constants and values stored in
 * the session, queues them and forwards them to the backend. Each enqueue folds every pending
 * entry into one merged entry, so after an enqueue the queue holds a single item.
 * submitNextDeviceInfo takes that item, combines it with the session's last command when it is
 * incomplete, and sends it only if it is marked modified. The last entry stored that way is
 * returned by getCurrentDeviceInfo, which fails until then. SdkDetailedException thrown by the
 * session is rewrapped as DeviceInfoException throughout.
 */
package com.telmerex.mobile.sdk.device;

import android.os.Build;

import com.telmerex.mobile.sdk.core.ErrorCode;
import com.telmerex.mobile.sdk.core.ErrorFactory;
import com.telmerex.mobile.sdk.core.SdkCore;
import com.telmerex.mobile.sdk.core.SdkDetailedException;
import com.telmerex.mobile.sdk.file.OsType;
import com.telmerex.mobile.sdk.file.PushProvider;
import com.telmerex.mobile.sdk.types.DeviceInfo;
import com.telmerex.mobile.sdk.model2.RfInterfaces;
import com.telmerex.mobile.sdk.model2.SdkStatus2;
import com.telmerex.mobile.sdk.model2.SecurityCategory2;

import java.util.concurrent.LinkedBlockingDeque;

public class DeviceInfoManager {
    /**
     * Pending DeviceInfo entries, raw-typed so reads are cast. Capacity is 11, but each enqueue
     * collapses the contents back to one merged entry, so the shown methods keep it well below
     * that bound.
     */
    private LinkedBlockingDeque deviceInfoQueue;
    /**
     * Last entry that submitNextDeviceInfo found modified; stays null until then and is not reset
     * by clearQueue.
     */
    private DeviceInfo currentDeviceInfo;
    /**
     * Source of stored values for both factory methods and the target of backend sends.
     */
    private SdkCore session;

    public DeviceInfoManager(SdkCore session) {
        this.session = session;
        this.deviceInfoQueue = new LinkedBlockingDeque(11);
        this.currentDeviceInfo = null;
    }

    // Drains the queue and combines all pending entries into one, later values overriding earlier ones.
    private DeviceInfo mergePendingInfo() {
        // Starts empty, so an empty queue yields a blank entry with complete left unset.
        DeviceInfo resultDeviceInfo = new DeviceInfo();
        boolean complete = false;

        while (!this.deviceInfoQueue.isEmpty()) {
            // poll removes the head, so entries are applied in queue order; a null field never
            // erases a value taken from an earlier entry.
            DeviceInfo currentDeviceInfo = (DeviceInfo)this.deviceInfoQueue.poll();

            if (currentDeviceInfo.getOsVersion() != null) {
                resultDeviceInfo.setOsVersion(currentDeviceInfo.getOsVersion());
            }

            if (currentDeviceInfo.getManufacturer() != null) {
                resultDeviceInfo.setManufacturer(currentDeviceInfo.getManufacturer());
            }

            if (currentDeviceInfo.getModel() != null) {
                resultDeviceInfo.setModel(currentDeviceInfo.getModel());
            }

            if (currentDeviceInfo.getPushToken() != null) {
                resultDeviceInfo.setPushToken(currentDeviceInfo.getPushToken());
            }

            if (currentDeviceInfo.getRfInterfaces() != null) {
                resultDeviceInfo.setRfInterfaces(currentDeviceInfo.getRfInterfaces());
            }

            if (currentDeviceInfo.getSerialNumber() != null) {
                resultDeviceInfo.setSerialNumber(currentDeviceInfo.getSerialNumber());
            }

            if (currentDeviceInfo.getSecurityCategory() != null) {
                resultDeviceInfo.setSecurityCategory(currentDeviceInfo.getSecurityCategory());
            }

            if (currentDeviceInfo.getPushProvider() != null) {
                resultDeviceInfo.setPushProvider(currentDeviceInfo.getPushProvider());
            }

            if (currentDeviceInfo.getOsType() != null) {
                resultDeviceInfo.setOsType(currentDeviceInfo.getOsType());
            }

            // Completeness is sticky: one complete entry anywhere in the queue marks the merged
            // result complete, even if later entries are not.
            if (currentDeviceInfo.isComplete()) {
                complete = true;
            }

        }

        if (complete) {
            resultDeviceInfo.setComplete(true);
        }

        return resultDeviceInfo;
    }

    public void clearQueue() {
        // Drops pending entries without sending them; currentDeviceInfo keeps its value.
        this.deviceInfoQueue.clear();
    }

    public DeviceInfo createAndroidDeviceInfo() throws DeviceInfoException {
        try {
            // Manufacturer, model and OS release come from android.os.Build, the OS type is fixed
            // to ANDROID, and the remaining fields are read from the session.
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            String osVersion = Build.VERSION.RELEASE;
            OsType osType = OsType.ANDROID;
            String serialNumber = this.session.getSerialNumber();
            PushProvider pushProvider = this.session.getSettings();
            String googlePushToken = this.session.getUserToken();
            RfInterfaces rfInterface = this.session.getCardInfo();
            SecurityCategory2 securityCategory = this.session.getConnectionInfo();

            return new DeviceInfo(manufacturer, model, osVersion, serialNumber,
                                  pushProvider, googlePushToken, rfInterface,
                                  osType, securityCategory);
        } catch (SdkDetailedException ex) {
            // Only the status of the session failure is kept; the original exception is not
            // attached as a cause.
            throw new DeviceInfoException(ex.getStatus());
        }
    }

    public DeviceInfo createSessionDeviceInfo() throws DeviceInfoException {
        try {
            // Unlike createAndroidDeviceInfo, every field here, including the OS type, is read
            // from session getters and nothing comes from Build.
            String storedManufacturer = this.session.getAppId();
            String storedModel = this.session.getLogPath();
            String storedOsVersion = this.session.getSdkVersion();
            String storedSerialNumber = this.session.getBackendUrl();
            PushProvider pushProvider = this.session.getSettings();
            String googlePushToken = this.session.getUserToken();
            RfInterfaces rfInterface = this.session.getCardInfoForReader();
            OsType osType = this.session.getReaderConfig();
            SecurityCategory2 securityCategory = this.session.getSdkState();
            return new DeviceInfo(storedManufacturer, storedModel, storedOsVersion, storedSerialNumber,
                                  pushProvider, googlePushToken, rfInterface, osType,
                                  securityCategory);
        } catch (SdkDetailedException ex) {
            throw new DeviceInfoException(ex.getStatus());
        }
    }

    public DeviceInfo getCurrentDeviceInfo() throws DeviceInfoException {
        // Null until a modified entry has been submitted, so calling this first raises
        // GENERAL_ERROR instead of returning null.
        if (this.currentDeviceInfo == null) {
            SdkStatus2 errorStatus = ErrorFactory.createStatus(ErrorCode.GENERAL_ERROR, "device info should not be null");
            throw new DeviceInfoException(errorStatus);
        } else {
            return this.currentDeviceInfo;
        }
    }

    public void submitNextDeviceInfo() throws DeviceInfoException {
        // An empty queue makes this a no-op with no error.
        if (!this.deviceInfoQueue.isEmpty()) {
            try {
                DeviceInfo deviceInfo;

                deviceInfo = (DeviceInfo)this.deviceInfoQueue.poll();

                // poll returns null only if the queue emptied after the isEmpty check; that case
                // is reported as GENERAL_ERROR.
                if (deviceInfo == null) {
                    SdkStatus2 errorStatus = ErrorFactory.createStatus(ErrorCode.GENERAL_ERROR, "device info should not be null");
                    throw new DeviceInfoException(errorStatus);
                }

                // Only incomplete entries are combined with the session's last command through
                // DeviceInfo.merge; complete ones are used as queued.
                if (!deviceInfo.isComplete()) {
                    deviceInfo = DeviceInfo.merge(this.session.getLastCommand(), deviceInfo);
                }

                // Entries not marked modified are discarded: they have already been polled, so
                // they are neither stored nor sent.
                if (deviceInfo.isModified()) {
                    // currentDeviceInfo is updated before the send, so it still holds this entry
                    // if sendDeviceInfoToBackend throws.
                    this.currentDeviceInfo = deviceInfo;
                    this.session.sendDeviceInfoToBackend(deviceInfo);
                }
            } catch (SdkDetailedException ex) {
                throw new DeviceInfoException(ex.getStatus());
            }
        }
    }

    public void enqueueDeviceInfo(DeviceInfo deviceInfo) {
        // Appending puts the new entry last, so its non-null fields override pending ones: pending
        // model A plus new model B merges to B. A null argument makes add throw
        // NullPointerException, and a full deque makes it throw IllegalStateException.
        this.deviceInfoQueue.add(deviceInfo);
        DeviceInfo merged = mergePendingInfo();
        this.deviceInfoQueue.add(merged);
    }

    public void enqueueDeviceInfoFirst(DeviceInfo deviceInfo) {
        // At the head, the new entry is applied first and pending values win over it: pending
        // model A plus new model B merges to A. The argument only fills fields that are null in
        // every pending entry.
        this.deviceInfoQueue.addFirst(deviceInfo);
        DeviceInfo merged = mergePendingInfo();
        // The merged entry replaces the drained contents and becomes the only queued item.
        this.deviceInfoQueue.add(merged);
    }
}
