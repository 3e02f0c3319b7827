/*
 * Declares the contract of the SDK core: engine lifecycle, file lookup and state changes, reader
 * and transport I/O, backend registration and sync, stored messages, and listener registration
 * alongside notify methods. It holds no state or logic itself. Many operations declare the checked
 * SdkDetailedException, while the listener, notify and several state-query methods declare none.
 * Several collections are raw List or ArrayList types, which leaves element types to
 * implementations and callers.
 */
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
import com.telmerex.mobile.sdk.types.AddressingKind;
import com.telmerex.mobile.sdk.types.ApduRequest;
import com.telmerex.mobile.sdk.types.DefaultMode;
import com.telmerex.mobile.sdk.types.DeviceInfo;
import com.telmerex.mobile.sdk.types.InterfaceState;
import com.telmerex.mobile.sdk.types.TransportType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;

public interface SdkCore
{
	/**
	 * cancelRequest, notifyRequestProgress, notifyRequestDone and reportRequestError each identify
	 * a request by a UUID plus a TransportType, so the same pair can be used to match one request
	 * across these calls.
	 */
	void cancelRequest(java.util.UUID requestId, TransportType transportType);

	/**
	 * Returns a raw List, so callers must cast each element. getNeonFiles, getMigrationInfo and
	 * filterFiles return raw lists in the same way.
	 */
	List getAllNeonFiles() throws SdkDetailedException;

	void setFileSubFiles(String aid, PushProvider subList) throws SdkDetailedException;

	void activateFile(SdkFile file) throws SdkDetailedException;

	/**
	 * Overloaded by addFile(SdkFile) further down; this form also takes a raw List of selected
	 * apps.
	 */
	void addFile(SdkFile neonFile, List selectedApps);

	void removePendingMessages() throws SdkDetailedException;

	void reportError(SdkStatus2 status);

	void notifyListenersError(SdkStatus2 status);

	void markMessagesPending() throws SdkDetailedException;

	String getMobileId() throws SdkDetailedException;

	JSONArray getProperties() throws SdkDetailedException;

	void logError(String message);

	void releaseFile(SdkFile file);

	RfInterfaces getCardInfo() throws SdkDetailedException;

	/**
	 * Overloaded by findNeonFile(FileIdentifier). The static type of the argument picks the
	 * overload at compile time, so a bare null argument needs a cast to choose one.
	 */
	SdkFile findNeonFile(FileDefinitionId fileDefId) throws SdkDetailedException;

	SdkFile createNeonFile(FileName fileName) throws SdkDetailedException;

	void undeployFile(SdkFile file, boolean force) throws SdkDetailedException;

	void startEngine() throws SdkDetailedException;

	PushProvider getSettings() throws SdkDetailedException;

	/**
	 * Has the same parameter list as notifyRequestDone; only the name tells them apart, so
	 * swapping the two calls still compiles.
	 */
	void notifyRequestProgress(java.util.UUID requestId, long progress, int interest, TransportType transportType);

	void sendApduToReader(byte[] data, ApduRequest apduRequest, TransportType transportType) throws SdkDetailedException;

	DeviceInfo getCurrentCommand() throws SdkDetailedException;

	void notifyInfo(SdkStatus2 status);

	String getSerialNumber();

	void stopEngine() throws SdkDetailedException;

	String getDeviceId() throws SdkDetailedException;

	List getMigrationInfo() throws SdkDetailedException;

	void removeBackendListener(BackendEventListener listener);

	void storeLcMessage(LcMessage message) throws SdkDetailedException;

	int markLcMessagePending(int id) throws SdkDetailedException;

	void sendCommandBytes(byte[] commandId, TransportType transportType) throws SdkDetailedException;

	void storeReaderLcMessage(byte[] message, TransportType transportType, FileName fileName) throws SdkDetailedException;

	void removeSdkListener(SdkEventListener listener);

	/**
	 * Overloaded by isReaderReady(long, AddressingKind, TransportType); this form takes only a
	 * preferred transport.
	 */
	boolean isReaderReady(TransportType preferredTransportType) throws SdkDetailedException;

	String getAppId() throws SdkDetailedException;

	boolean isBackendAvailable();

	/**
	 * Takes an android Context, so any implementation depends on the Android platform.
	 */
	void init(android.content.Context context);

	void setReaderState(TransportType transportType, InterfaceState interfaceState);

	void notifyFileDone(SubFile subFile, SdkFile mainFile, TransportType transportType, long fileSize, long currentSize);

	/**
	 * Declares SdkDetailedException and also takes a boolean throwsException argument.
	 * canWriteFile takes the same SdkFile and DefaultMode pair.
	 */
	void writeFile(SdkFile file, DefaultMode mode, boolean throwsException) throws SdkDetailedException;

	String getLogPath() throws SdkDetailedException;

	boolean isInitialized();

	int getUpdateCount() throws SdkDetailedException;

	SecurityCategory2 getSdkState() throws SdkDetailedException;

	void markFileUpdated(SdkFile file) throws SdkDetailedException;

	void storeMobileLcMessage(byte[] message, Endpoint type, FileName fileName) throws SdkDetailedException;

	void markFileDeleted(SdkFile neonFile) throws SdkDetailedException;

	void setReaderKey(TransportType transportType, ReaderReport readerReport);

	void stopSync() throws SdkDetailedException;

	void deactivateFile(SdkFile file) throws SdkDetailedException;

	String getUserToken() throws SdkDetailedException;

	RfInterfaces getCardInfoForReader() throws SdkDetailedException;

	void notifyWarning(SdkStatus2 status);

	boolean isSyncing();

	/**
	 * Returns an org.json JSONArray, as getProperties does, rather than a typed list.
	 */
	JSONArray getPendingMessages() throws SdkDetailedException;

	OsType getReaderConfig() throws SdkDetailedException;

	void activateInterface(TransportType type) throws SdkDetailedException;

	/**
	 * Declared as the concrete raw ArrayList, unlike the List return types elsewhere, so an
	 * implementation cannot return another List type here.
	 */
	ArrayList getReaderList() throws SdkDetailedException;

	void addNeonFileListener(NeonFileEventListener listener);

	void resumeEngine();

	void setInterfacesEnabled(boolean enabled);

	void sendApduBytes(byte[] apdu, TransportType transportType);

	boolean isReaderConnected(TransportType transportType) throws SdkDetailedException;

	void updateFileState(long fileId, AddressingKind addressingKind, TransportType transportType);

	/**
	 * Takes the same (long, AddressingKind, TransportType) parameter types as updateFileState,
	 * isFileAvailable and notifyUserEvent, so argument order alone decides what each long means.
	 */
	boolean isReaderReady(long mobileAppId, AddressingKind mode, TransportType type) throws SdkDetailedException;

	void disconnect() throws SdkDetailedException;

	void notifyRequestDone(java.util.UUID requestId, long progress, int interest, TransportType transportType);

	boolean canWriteFile(SdkFile file, DefaultMode mode) throws SdkDetailedException;

	String getSdkVersion() throws SdkDetailedException;

	/**
	 * Overloaded by notifyFileEvent(SdkFile, TransportType, long, long). Both forms take two long
	 * counters, and argument order decides their meaning at each call.
	 */
	void notifyFileEvent(SubFile subFile, SdkFile mainFile, TransportType transportType, long processed, long total);

	void addLcMessageListener(LcMessageEventListener listener);

	long getLastSyncTime();

	void notifyInfoEvent(SdkStatus2 status);

	SecurityCategory2 getConnectionInfo();

	void connectReader(TransportType preferredTransportType) throws SdkDetailedException;

	String getFileDefinition(String filename) throws SdkDetailedException;

	int getVersionCode();

	void reportRequestError(SdkStatus2 status, java.util.UUID request, TransportType transportType);

	void finishInitialization(SdkStatus2 status, String connectionInfo) throws SdkDetailedException;

	void notifyEvent(SdkStatus2 sdkStatus);

	/**
	 * Unlike registerDevice, this method declares no checked exception.
	 */
	void registerDeviceWithBackend(String packageName, String userToken, PushProvider pushProvider, ConfirmationMethod confirmationMethod);

	void disconnectReader(TransportType transportType);

	DeviceInfo getLastCommand() throws SdkDetailedException;

	void removeLcMessageListener(LcMessageEventListener listener);

	void notifyBackendEvent(SdkStatus2 sdkStatus);

	void markFileAdded(SdkFile file) throws SdkDetailedException;

	void notifyReaderEvent(SdkStatus2 sdkStatus);

	String getBackendUrl() throws SdkDetailedException;

	/**
	 * Has exactly the same parameter list as notifyFileInterface; only the method name
	 * distinguishes them.
	 */
	void notifyFileEvent(SdkFile file, TransportType transportType, long version, long byteStringCount);

	void notifyUserEvent(long mobileAppId, AddressingKind mode, TransportType type);

	void addReaderListener(ReaderEventListener listener);

	void registerDevice(long timeout, String displayName, String platform, String endpoint) throws SdkDetailedException;

	void handleCardData(ApduRequest request, TransportType type);

	boolean isRunning();

	/**
	 * BaseEventListener has an add method but no matching remove in this interface, unlike the
	 * five other listener kinds.
	 */
	void addBaseListener(BaseEventListener listener);

	void setCardKey(ReaderReport report, int currentServiceVersion) throws SdkDetailedException;

	List filterFiles(DeployStatus deployStatus) throws SdkDetailedException;

	void sendDeviceInfoToBackend(DeviceInfo command) throws SdkDetailedException;

	void handleFileUpdate(SyncResponse response) throws SdkDetailedException;

	/**
	 * Overload of addFile without the selected-apps list.
	 */
	void addFile(SdkFile file);

	void addBackendListener(BackendEventListener listener);

	void markFileRemoved(SdkFile file) throws SdkDetailedException;

	void notifyFileInterface(SdkFile file, TransportType transportType, long version, long byteStringCount);

	int getReaderCount() throws SdkDetailedException;

	void addSdkListener(SdkEventListener listener);

	void notifyApduResponse(byte[] apdu, ApduRequest request, TransportType type);

	SdkFile findNeonFile(FileIdentifier fileIdentifier) throws SdkDetailedException;

	List getNeonFiles() throws SdkDetailedException;

	void releasePlugin();

	void removeNeonFileListener(NeonFileEventListener listener);

	void setMobileAppId(long messageCounter) throws SdkDetailedException;

	void removeFile(SdkFile file);

	void shutdown();

	void notifyListenersDone(SdkStatus2 status);

	void removeReaderListener(ReaderEventListener listener);

	boolean isFileAvailable(long fileId, AddressingKind addressingKind, TransportType transportType) throws SdkDetailedException;

	void notifyInfoEventDone(SdkStatus2 status);

	void notifyRegistrationPending(SdkStatus2 status, String pendingRegId);

	void synchronizeWithBackend();
}
