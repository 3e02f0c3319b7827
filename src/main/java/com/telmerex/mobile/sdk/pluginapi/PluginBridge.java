package com.telmerex.mobile.sdk.pluginapi;

import com.telmerex.mobile.sdk.config.ReaderSettings;
import com.telmerex.mobile.sdk.core.SdkCore;
import com.telmerex.mobile.sdk.file.SdkFile;
import com.telmerex.mobile.sdk.model2.FileIdentifier;
import com.telmerex.mobile.sdk.model2.ReaderReport;
import com.telmerex.mobile.sdk.model2.RfInterfaces;
import com.telmerex.mobile.sdk.model2.SecurityCategory2;
import com.telmerex.mobile.sdk.types.AddressingKind;
import com.telmerex.mobile.sdk.types.ApduRequest;
import com.telmerex.mobile.sdk.types.TransportType;

import java.util.ArrayList;

/**
 * The core's view of the reader plugin (implemented by plugin.PluginAdapter).
 */
public interface PluginBridge {
    void setCallback(SdkCore callback);

    void init() throws PluginException;

    void start() throws PluginException;

    void stop() throws PluginException;

    void reset() throws PluginException;

    void setProtectionLevel(SecurityCategory2 category) throws PluginException;

    void writeBytes(byte[] bytes) throws PluginException;

    void sendBytes(byte[] bytes) throws PluginException;

    RfInterfaces getStatus() throws PluginException;

    ArrayList getList() throws PluginException;

    ReaderSettings query(FileIdentifier fileId) throws PluginException;

    boolean activate(long specificTenantId, AddressingKind addressing, TransportType transport) throws PluginException;

    boolean deactivate(long specificTenantId, AddressingKind addressing, TransportType transport) throws PluginException;

    void generateFile(SdkFile file) throws PluginException;

    void writeBytes(byte[] bytes, ApduRequest msgMode, TransportType transport) throws PluginException;

    void writePassword(byte[] buid, TransportType transport, long password) throws PluginException;

    void setRecord(ReaderReport plugInReport, int partId) throws PluginException;

    String exchangeData(String jsonToPlugin) throws PluginException;
}
