package com.telmerex.mobile.sdk.core;

import android.content.Context;

import com.telmerex.mobile.sdk.api.listener.BackendEventListener;
import com.telmerex.mobile.sdk.api.listener.BaseEventListener;
import com.telmerex.mobile.sdk.api.listener.LcMessageEventListener;
import com.telmerex.mobile.sdk.api.listener.NeonFileEventListener;
import com.telmerex.mobile.sdk.api.listener.ReaderEventListener;
import com.telmerex.mobile.sdk.api.listener.SdkEventListener;
import com.telmerex.mobile.sdk.file.DeployStatus;
import com.telmerex.mobile.sdk.file.Endpoint;
import com.telmerex.mobile.sdk.file.FileDefinitionId;
import com.telmerex.mobile.sdk.file.FileName;
import com.telmerex.mobile.sdk.file.LcMessage;
import com.telmerex.mobile.sdk.file.OsType;
import com.telmerex.mobile.sdk.file.PushProvider;
import com.telmerex.mobile.sdk.file.SdkFile;
import com.telmerex.mobile.sdk.file.SubFile;
import com.telmerex.mobile.sdk.model.ConfirmationMethod;
import com.telmerex.mobile.sdk.model.SyncResponse;
import com.telmerex.mobile.sdk.model2.FileIdentifier;
import com.telmerex.mobile.sdk.model2.ReaderReport;
import com.telmerex.mobile.sdk.model2.RfInterfaces;
import com.telmerex.mobile.sdk.model2.SdkStatus2;
import com.telmerex.mobile.sdk.model2.SecurityCategory2;
import com.telmerex.mobile.sdk.transport.AddressingKind;
import com.telmerex.mobile.sdk.transport.ApduRequest;
import com.telmerex.mobile.sdk.transport.DefaultMode;
import com.telmerex.mobile.sdk.transport.DeviceInfo;
import com.telmerex.mobile.sdk.transport.InterfaceState;
import com.telmerex.mobile.sdk.transport.TransportType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;

public interface SdkCore
{
	void cancelRequest(java.util.UUID requestId, TransportType transportType);

	void setDebugMode(boolean enable);

	void pauseEngine();

	void activateFile(SdkFile file) throws SdkDetailedException;

	void applyFileUpdate(LcMessage updateRequest) throws SdkDetailedException;

	void handleReaderReport(ReaderReport readerReport, int readerId) throws SdkDetailedException;

	void reportError(SdkStatus2 status);

	void notifyListenersError(SdkStatus2 status);

	void deleteFileById(long fileId) throws SdkDetailedException;

	void sendRequest(String uri, String method, PushProvider parameters, ConfirmationMethod confirmMethod);

	JSONArray getProperties() throws SdkDetailedException;

	void handleCardData(byte[] apdu, TransportType transportType, FileName fileName) throws SdkDetailedException;

	void releaseFile(SdkFile file);

	RfInterfaces getCardInfo() throws SdkDetailedException;

	void readFile(long fileId, AddressingKind addressingKind, TransportType transportType);

	void setDisplayName(String displayName);

	void sendCommand(byte[] commandId, ApduRequest apduRequest, TransportType transportType);

	void startEngine() throws SdkDetailedException;

	PushProvider getSettings() throws SdkDetailedException;

	void notifyRequestProgress(java.util.UUID requestId, long progress, int interest, TransportType transportType);

	void sendApduToReader(byte[] data, ApduRequest apduRequest, TransportType transportType) throws SdkDetailedException;

	DeviceInfo getCurrentCommand() throws SdkDetailedException;

	void notifyInfo(SdkStatus2 status);

	String getSerialNumber();

	void stopEngine() throws SdkDetailedException;

	String getDeviceId() throws SdkDetailedException;

	void handleCardResponse(byte[] apdu, Endpoint endpoint, FileName fileName) throws SdkDetailedException;

	void removeBackendListener(BackendEventListener listener);

	void processApduRequest(ApduRequest apduRequest, TransportType transportType);

	void clearState() throws SdkDetailedException;

	void sendCommandBytes(byte[] commandId, TransportType transportType);

	String getPackageName();

	void removeSdkListener(SdkEventListener listener);

	boolean isReaderReady(TransportType preferredTransportType) throws SdkDetailedException;

	String getAppId() throws SdkDetailedException;

	boolean isBackendAvailable();

	void init(android.content.Context context);

	void setReaderState(TransportType transportType, InterfaceState interfaceState);

	void notifyFileDone(SubFile subFile, SdkFile mainFile, TransportType transportType, long fileSize, long currentSize);

	void writeFile(SdkFile file, DefaultMode mode, boolean throwsException) throws SdkDetailedException;

	String getLogPath() throws SdkDetailedException;

	boolean isInitialized();

	int getUpdateCount() throws SdkDetailedException;

	SecurityCategory2 getSdkState() throws SdkDetailedException;

	void markFileUpdated(SdkFile file) throws SdkDetailedException;

	SdkFile findFileByDefinition(FileDefinitionId fileDefinitionId) throws SdkDetailedException;

	void clearCache();

	void setReaderKey(TransportType transportType, ReaderReport readerReport);

	void stopSync() throws SdkDetailedException;

	void deactivateFile(SdkFile file) throws SdkDetailedException;

	String getUserToken() throws SdkDetailedException;

	RfInterfaces getCardInfoForReader() throws SdkDetailedException;

	void notifyWarning(SdkStatus2 status);

	boolean isSyncing();

	JSONArray getPendingMessages() throws SdkDetailedException;

	OsType getReaderConfig() throws SdkDetailedException;

	void logError(SdkStatus2 status);

	ArrayList getReaderList() throws SdkDetailedException;

	void addNeonFileListener(NeonFileEventListener listener);

	void resumeEngine();

	void setFileSubFiles(SdkFile file, List subFiles);

	void sendApduBytes(byte[] apdu, TransportType transportType) throws SdkDetailedException;

	boolean isReaderConnected(TransportType transportType) throws SdkDetailedException;

	void updateFileState(long fileId, AddressingKind addressingKind, TransportType transportType);

	SdkFile findFileByName(FileName fileName) throws SdkDetailedException;

	void setDeviceInfo(DeviceInfo deviceInfo) throws SdkDetailedException;

	void notifyRequestDone(java.util.UUID requestId, long progress, int interest, TransportType transportType);

	boolean canWriteFile(SdkFile file, DefaultMode mode) throws SdkDetailedException;

	String getSdkVersion() throws SdkDetailedException;

	void notifyFileEvent(SubFile subFile, SdkFile mainFile, TransportType transportType, long processed, long total);

	void addLcMessageListener(LcMessageEventListener listener);

	long getLastSyncTime();

	void updateFileProgress(SdkFile file, TransportType transportType, long processed, long total);

	SecurityCategory2 getConnectionInfo();

	void connectReader(TransportType preferredTransportType) throws SdkDetailedException;

	String getFileDefinition(String filename) throws SdkDetailedException;

	int getVersionCode();

	void reportRequestError(SdkStatus2 status, java.util.UUID request, TransportType transportType);

	void setFileActivated(SdkFile file, boolean activated) throws SdkDetailedException;

	void notifyEvent(SdkStatus2 sdkStatus);

	void storeSettingValue(String settingName, PushProvider value) throws SdkDetailedException;

	void disconnectReader(TransportType transportType);

	DeviceInfo getLastCommand() throws SdkDetailedException;

	void removeLcMessageListener(LcMessageEventListener listener);

	void notifyBackendEvent(SdkStatus2 sdkStatus);

	void markFileAdded(SdkFile file) throws SdkDetailedException;

	void notifyReaderEvent(SdkStatus2 sdkStatus);

	String getBackendUrl() throws SdkDetailedException;

	void finishFileProgress(SdkFile file, TransportType transportType, long processed, long total);

	void notifyUserEvent(SdkStatus2 sdkStatus);

	void addReaderListener(ReaderEventListener listener);

	void registerDevice(long timeout, String displayName, String platform, String endpoint) throws SdkDetailedException;

	int mapErrorCode(int errorCode) throws SdkDetailedException;

	boolean isRunning();

	void addBaseListener(BaseEventListener listener);

	void logErrorMessage(SdkStatus2 status, String cause) throws SdkDetailedException;

	List filterFiles(DeployStatus deployStatus) throws SdkDetailedException;

	void reportErrorMessage(SdkStatus2 status, String message);

	void applySyncResponse(SyncResponse sync) throws SdkDetailedException;

	void addFile(SdkFile file);

	void addBackendListener(BackendEventListener listener);

	void markFileRemoved(SdkFile file) throws SdkDetailedException;

	List getReaders() throws SdkDetailedException;

	int getReaderCount() throws SdkDetailedException;

	void addSdkListener(SdkEventListener listener);

	void notifyError(SdkStatus2 sdkStatus);

	SdkFile findNeonFile(FileIdentifier fileIdentifier) throws SdkDetailedException;

	List getNeonFiles() throws SdkDetailedException;

	List getSubFiles() throws SdkDetailedException;

	void removeNeonFileListener(NeonFileEventListener listener);

	void resetState() throws SdkDetailedException;

	void removeFile(SdkFile file);

	boolean isFileReady(long fileId, AddressingKind addressingKind, TransportType transportType) throws SdkDetailedException;

	void clearReaderKey() throws SdkDetailedException;

	void removeReaderListener(ReaderEventListener listener);

	boolean isFileAvailable(long fileId, AddressingKind addressingKind, TransportType transportType) throws SdkDetailedException;

	void resetReader(TransportType transportType) throws SdkDetailedException;

	void updateFile(SdkFile file);

	void synchronizeWithBackend();
}
