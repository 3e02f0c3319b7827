/*
 * Acts as the SdkCore facade: it wires a card/backend session, file, transport, device-info and
 * message-buffer managers, a plugin bridge and a record store together, and forwards their
 * callbacks to an event dispatcher. startEngine must run before registerDevice, because
 * registration loads stored state through the file manager and message buffer that startEngine
 * creates, while sdkManager and plugin exist only once registerDevice has run. Registration has
 * two phases: registerDeviceWithBackend and notifyRegistrationPending fill the pending fields, and
 * finishInitialization then wipes the persisted state and rewrites it from them. Flags such as
 * syncInProgress, sendingDeviceInfo and certificatePinning are shared between the methods that
 * start a request and the callbacks that end it.
 */
package com.telmerex.mobile.sdk.core;

import android.content.Context;

import com.telmerex.mobile.sdk.api.listener.BackendEventListener;
import com.telmerex.mobile.sdk.api.listener.BaseEventListener;
import com.telmerex.mobile.sdk.api.listener.LcMessageEventListener;
import com.telmerex.mobile.sdk.api.listener.NeonFileEventListener;
import com.telmerex.mobile.sdk.api.listener.ReaderEventListener;
import com.telmerex.mobile.sdk.api.listener.SdkEventListener;
import com.telmerex.mobile.sdk.backend.BackendClient;
import com.telmerex.mobile.sdk.card.CardException;
import com.telmerex.mobile.sdk.backend2.BackendSession;
import com.telmerex.mobile.sdk.model.FileDefinitionIdentifier;
import com.telmerex.mobile.sdk.model.ConfirmationMethod;
import com.telmerex.mobile.sdk.model.SyncResponse;

import com.telmerex.mobile.sdk.device.DeviceInfoException;
import com.telmerex.mobile.sdk.device.DeviceInfoManager;
import com.telmerex.mobile.sdk.dispatch.EventDispatcher;
import com.telmerex.mobile.sdk.file.DeployStatus;
import com.telmerex.mobile.sdk.model.FileDefinitionIdentifier;
import com.telmerex.mobile.sdk.file.FileName;
import com.telmerex.mobile.sdk.file.LcMessage;
import com.telmerex.mobile.sdk.file.Party;
import com.telmerex.mobile.sdk.file.Endpoint;
import com.telmerex.mobile.sdk.file.OsType;
import com.telmerex.mobile.sdk.file.PushProvider;
import com.telmerex.mobile.sdk.file.SdkFile;
import com.telmerex.mobile.sdk.file.SubFile;
import com.telmerex.mobile.sdk.files.FileException;
import com.telmerex.mobile.sdk.files.FileManager;
import com.telmerex.mobile.sdk.buffer.BufferFullException;
import com.telmerex.mobile.sdk.buffer.MessageBuffer;
import com.telmerex.mobile.sdk.model2.FileIdException;
import com.telmerex.mobile.sdk.model2.FileIdentifier;
import com.telmerex.mobile.sdk.model2.ReaderReport;
import com.telmerex.mobile.sdk.model2.RfInterfaces;
import com.telmerex.mobile.sdk.model2.SdkStatus2;
import com.telmerex.mobile.sdk.model2.SecurityCategory2;
import com.telmerex.mobile.sdk.pluginapi.PluginBridge;
import com.telmerex.mobile.sdk.pluginapi.PluginException;
import com.telmerex.mobile.sdk.plugin.PluginAdapter;
import com.telmerex.mobile.sdk.records.RecordException;
import com.telmerex.mobile.sdk.records.SdkManager;
import com.telmerex.mobile.sdk.transport.TransportException;
import com.telmerex.mobile.sdk.transport.TransportManager;
import com.telmerex.mobile.sdk.types.AddressingKind;
import com.telmerex.mobile.sdk.types.ApduRequest;
import com.telmerex.mobile.sdk.types.DefaultMode;
import com.telmerex.mobile.sdk.types.DeviceInfo;
import com.telmerex.mobile.sdk.types.InterfaceState;
import com.telmerex.mobile.sdk.types.TransportType;

import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

public class SdkCore2 implements SdkCore
{
	/**
	 * Holds the registration id delivered by notifyRegistrationPending; getDeviceId returns it and
	 * finishRegistration persists it as the mobile id. finishInitialization and
	 * notifyInfoEventDone set it to null.
	 */
	private String pendingRegistration = "";
    /**
     * These three are captured by registerDeviceWithBackend so that finishInitialization can hand
     * them to finishRegistration once the backend completes the registration.
     */
    private RfInterfaces pendingRfInterfaces = null;
    private String pendingPushToken = null;
    private PushProvider pendingPushInfo = null;
    /**
     * Passed to cardSession.setEnabled on every sync. It becomes true when verifyMetaData has
     * flagged missing metadata, and only a sync reporting an OK status clears it.
     */
    private boolean syncRequested = false;
    private com.telmerex.mobile.sdk.card.CardSession cardSession;
	private com.telmerex.mobile.sdk.files.FileManager fileManager;
	private com.telmerex.mobile.sdk.device.DeviceInfoManager deviceInfoManager;
	private com.telmerex.mobile.sdk.transport.TransportManager transportManager;
	private com.telmerex.mobile.sdk.dispatch.EventDispatcher eventDispatcher;
	private com.telmerex.mobile.sdk.records.SdkManager			sdkManager;
	private com.telmerex.mobile.sdk.pluginapi.PluginBridge				plugin;
	/**
	 * Starts as true. configureBackend passes it to the session on every registerDevice call, and
	 * stopSync and disconnect flip it.
	 */
	private boolean certificatePinning = true;
	private Context context = null;
	private String  mobileId = "";
	/**
	 * mobileAppId is the persisted id used for transport addressing and for stamping LC messages.
	 * appId is simply the last value given to registerDevice, and registerDeviceWithBackend and
	 * finishRegistration use appId.
	 */
	private long mobileAppId = 0;
	private long appId = 0;
	/**
	 * Set by synchronizeWithBackend and cleared only in notifyListenersError, so at most one sync
	 * is started until a result arrives.
	 */
	private boolean syncInProgress = false;
	/**
	 * True while a device info update is outstanding. sendDeviceInfo only queues while it is set,
	 * and notifyWarning clears it.
	 */
	private boolean sendingDeviceInfo = false;
	/**
	 * True between notifyRegistrationPending and either notifyInfoEventDone or a successful
	 * finishInitialization; logError acts only while it is set.
	 */
	private boolean registrationPending = false;
    private MessageBuffer messageBuffer;
    private long messageCounter = 0;
    /**
     * Mirrors whether a registration is stored. loadStoredState and setStoredRegistered set it,
     * and cleanUp clears it; storeMobileAppId, registerDevice and shutdown branch on it.
     */
    private boolean running = false;
    /**
     * Set by verifyMetaData when the plugin lists a file the file manager cannot find; the next
     * synchronizeWithBackend turns it into syncRequested.
     */
    private boolean metaDataMissing = false;
    /**
     * Becomes true at the end of the first successful registerDevice, which skips the one-time
     * setup from then on.
     */
    private boolean initialized = false;

    /**
     * This single permit is used only by stopEngine, which takes it, and resumeEngine, which
     * returns it.
     */
    private final Semaphore pluginLock = new Semaphore(1);

    /**
     * Returns a fixed string. startEngine uses it as the key to erase, and getVersionBytes encodes
     * it for the plugin.
     */
    @Override
	public String getSerialNumber()
	{
		return "3.1.0.0";
	}

	/**
	 * This and the other record-store getters keep the RecordException status in the
	 * SdkDetailedException. sdkManager is assigned only in registerDevice, so calling them earlier
	 * ends in a NullPointerException.
	 */
	@Override
	public String getSdkVersion() throws SdkDetailedException
	{
		try
		{
			return sdkManager.getRegistrationCode();
		}
		catch (RecordException e)
		{
			throw new SdkDetailedException(e.getStatus(), "Error while retrieving device infos", e);
		}
	}

    /**
     * Waits up to five seconds for the pluginLock permit and keeps it until resumeEngine returns
     * it, so a second stopEngine without a resumeEngine in between times out. A timeout and an
     * interruption both end in an SdkDetailedException with GENERAL_ERROR status, because the
     * exception thrown inside the try is itself caught by the catch-all and wrapped again.
     */
    @Override
    public void stopEngine() throws SdkDetailedException
    {
        try
        {
            if (pluginLock.tryAcquire(5000, TimeUnit.MILLISECONDS) == false)
            {
                SdkStatus2 status = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error");
                throw new SdkDetailedException(status, "Error while acquire lock for plugin operation ");
            }
        } catch (Exception e)
        {
            SdkStatus2 status = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error", e);
            throw new SdkDetailedException(status, "Error while acquire lock for plugin operation ", e);
        }
    }

    /**
     * Creates the dispatcher and managers, each given this instance for callbacks, then opens a
     * BackendSession, registers this as its event sink and erases the key named by
     * getSerialNumber. Listener registration needs eventDispatcher, which is null until this runs.
     * A second call replaces every manager along with its state.
     */
    @Override
    public void startEngine() throws SdkDetailedException
    {
        try
        {
            eventDispatcher = new EventDispatcher(this);
            fileManager = new FileManager(this);
            transportManager = new TransportManager(this);
            deviceInfoManager = new DeviceInfoManager(this);
            messageBuffer = new MessageBuffer(this);
            cardSession = new BackendSession();
            cardSession.onEvent(this);
            cardSession.eraseKey(getSerialNumber());
        } catch (CardException ex)
        {
            throw new SdkDetailedException(ex.getStatus(), "Error while initialize the SDK", ex);
        }
    }

	/**
	 * Semaphore does not cap permits at the initial count, so a release without a matching
	 * stopEngine raises the count above one.
	 */
	@Override
	public void resumeEngine()
	{
		pluginLock.release();
	}

	/**
	 * Only stores the context; the first registerDevice builds the plugin and the record store
	 * from it, so init must come first.
	 */
	@Override
	public synchronized void init(Context context)
	{
		this.context = context;
	}

	/**
	 * Reports the transport manager's running state, which setInterfacesEnabled toggles, not the
	 * initialized field.
	 */
	@Override
	public boolean isInitialized()
	{
		return transportManager.isRunning();
	}

	/**
	 * On the first call this builds the plugin and record store, hands the stored protection level
	 * to the plugin, sends the version bytes and loads the stored state. Every call then starts
	 * the plugin and configures the backend. initialized is set last, so if any step throws, the
	 * next call repeats the whole one-time setup. appId takes the new value on every call, even
	 * when the stored mobileAppId does not change.
	 */
	@Override
	public synchronized void registerDevice(long mobileAppId, String packageName, String userToken, String appKey) throws SdkDetailedException
	{
		try
		{
		    if (initialized == false)
            {
                plugin = new PluginAdapter(context);
                plugin.setCallback(this);
                plugin.init();
                sdkManager = new SdkManager(context, this);
                sdkManager.initialize();
                SecurityCategory2 security = sdkManager.getProtectionLevel();
                plugin.setProtectionLevel(security);
                configurePlugin();
                loadStoredState();
            }

            // Runs on every call, so a repeated registerDevice restarts the plugin and reapplies
            // keys, pinning and package to the session.
            plugin.start();
            configureBackend(packageName, userToken, appKey);

            if (initialized == false)
            {
                // Example: on a device already registered, loadStoredState has set running to
                // true, so storeMobileAppId keeps the stored id and storeDeviceInfo queues the
                // current device info. On a fresh device the id is written and no device info is
                // sent.
                storeMobileAppId(mobileAppId);
                if (isRunning())
                {
                    storeDeviceInfo();
                }
            }

            appId = mobileAppId;
            initialized = true;
		}
		catch (PluginException | RecordException ex)
		{
			throw new SdkDetailedException(ex.getStatus(), "Error while initialize the SDK", ex);
		}
	}

    /**
     * Sends the bytes of the stored device id to the plugin. loadStoredState calls it, and
     * finishRegistration calls it again after its reload.
     */
    public void sendDeviceIdToPlugin() throws SdkDetailedException
    {
        try
        {
            plugin.writeBytes(getDeviceIdBytes());
        } catch (PluginException e)
        {
            throw new SdkDetailedException(e.getStatus(), "Error while configure plugin", e);
        }
    }

	@Override
	public String getUserToken() throws SdkDetailedException
	{
		try
		{
			return sdkManager.getAppVersion();
		}
		catch (RecordException e)
		{
			throw new SdkDetailedException(e.getStatus(), "Error while getting push token", e);
		}
	}

	@Override
	public PushProvider getSettings() throws SdkDetailedException
	{
		try
		{
			return sdkManager.getSessionInfo();
		}
		catch (RecordException e)
		{
			throw new SdkDetailedException(e.getStatus(), "Error while retrieving device infos", e);
		}
	}

	@Override
	public ArrayList getReaderList() throws SdkDetailedException
	{
		try
		{
			return sdkManager.getPendingRecords();
		}
		catch (RecordException e)
		{
			throw new SdkDetailedException(e.getStatus(), "Error while loading files from storage", e);
		}
	}

	@Override
	public String getAppId() throws SdkDetailedException
	{
		try
		{
			return sdkManager.getAppId();
		}
		catch (RecordException e)
		{
			throw new SdkDetailedException(e.getStatus(), "Error while retrieving device infos", e);
		}
	}

	/**
	 * Any failure, unchecked ones included, becomes GENERAL_ERROR; the cause goes into the status
	 * but not into the thrown exception.
	 */
	@Override
	public String getFileDefinition(String appId) throws SdkDetailedException
	{
	    try
        {
            return plugin.exchangeData(appId);
        } catch (Exception e)
        {
            SdkStatus2 status = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error while communicate with the plugin", e);
            throw new SdkDetailedException(status, "Error while communicate with the plugin");
        }
	}

	@Override
	public String getBackendUrl() throws SdkDetailedException
	{
		try
		{
			return sdkManager.getSerialNumber();
		}
		catch (RecordException e)
		{
			throw new SdkDetailedException(e.getStatus(), "Error while retrieving device infos", e);
		}
	}

	/**
	 * Reports the initialized field under the same instance lock as init and registerDevice, so it
	 * never sees a registration halfway through.
	 */
	@Override
	public synchronized boolean isBackendAvailable()
	{
		boolean result = initialized;
		return result;
	}

	@Override
	public List getNeonFiles() throws SdkDetailedException
	{
		try
		{
			return fileManager.getAllFileInfos();
		}
		catch (FileException e)
		{
			throw new SdkDetailedException(e.getStatus(), "Error while getting files", e);
		}
	}

	@Override
	public List getAllNeonFiles() throws SdkDetailedException
	{
		try
		{
			return fileManager.getFiles();
		}
		catch (FileException e)
		{
			throw new SdkDetailedException(e.getStatus(), "Error while getting files", e);
		}
	}

	/**
	 * Wraps the id and provider as push token and push provider in a new DeviceInfo.
	 * sendDeviceInfo sends it at once only when no other update is outstanding.
	 */
	@Override
	public void setFileSubFiles(String aid, PushProvider subList) throws SdkDetailedException
	{
		DeviceInfo command = new DeviceInfo();
		command.setPushToken(aid);
		command.setPushProvider(subList);
		sendDeviceInfo(command);
	}

	@Override
	public void deactivateFile(SdkFile file)
			throws SdkDetailedException
	{
		try
		{
			fileManager.deployFile(file);
		}
		catch (FileException e)
		{
			throw new SdkDetailedException(e.getStatus(), "Error while resetting file states" + file, e);
		}
	}

	/**
	 * Refreshes the transports for the file and has no failure path of its own.
	 */
	@Override
	public void activateFile(SdkFile file)
	{
		transportManager.refreshFileTransports(file);
	}

	public void loadFiles() throws SdkDetailedException
	{
		try
		{
			fileManager.reloadFiles();
		}
		catch (FileException e)
		{
			throw new SdkDetailedException(e.getStatus(), "Error while loading files from storage", e);
		}
	}

	@Override
	public void addFile(SdkFile neonFile)
	{
		addFile(neonFile, null);
	}

	/**
	 * Results and failures reach listeners through notifyInfo, which is
	 * dispatchRequestAddNeonFileDone, and are never thrown to the caller.
	 */
	@Override
	public void addFile(SdkFile neonFile, List selectedApps)
    {
	    try
        {
            // First pushes any queued device info; a failure there is ignored so it cannot block
            // the file request.
            try
            {
                deviceInfoManager.submitNextDeviceInfo();
            } catch (DeviceInfoException e) {}

            DeployStatus status = neonFile.getFileStatus();
            // Only available or rejected files can be requested. A file in any other state, for
            // example deployed, is reported as WRONG_FILE_STATE with that state in the message.
            if (status  == DeployStatus.available || status  == DeployStatus.rejected)
            {
                // Copies the project id and name into the identifier type the card session takes.
                FileDefinitionIdentifier fdId = new FileDefinitionIdentifier(neonFile.getFileDefinitionId().getProjectId(), neonFile.getFileDefinitionId().getName());
                // The single-argument overload passes null and goes to send; a list of selected
                // apps goes to sendBatch.
                if (selectedApps == null)
                {
                    cardSession.send(fdId);
                }
                else
                {
                    cardSession.sendBatch(fdId, selectedApps);
                }
            }
            else
            {
                notifyInfo(ErrorFactory.createError(ErrorCode.WRONG_FILE_STATE, "File has wrong state " + neonFile.getFileStatus()));
            }
        } catch (CardException ex)
        {
            notifyInfo(ex.getStatus());
        }
        catch (Exception ex)
        {
            notifyInfo(ErrorFactory.createError(ErrorCode.GENERAL_ERROR));
        }
    }

    /**
     * Mirrors addFile for removal: it pushes queued device info, then accepts only deployed files
     * and reports everything through notifyInfoEvent, which is dispatchRequestRemoveNeonFileDone.
     * A FileIdException from building the identifier keeps its cause in the reported status.
     */
    @Override
	public void removeFile(SdkFile neonFile)
	{
		try
		{
			try
			{
				deviceInfoManager.submitNextDeviceInfo();
			} catch (DeviceInfoException e) {}

			if (neonFile.getFileStatus() == DeployStatus.deployed)
			{
				FileIdentifier fid = new com.telmerex.mobile.sdk.model2.FileIdentifier(neonFile.getFileId().getProjectId(), neonFile.getFileId().getFileId());
				cardSession.removeFile(fid);
			}
			else
			{
				notifyInfoEvent(ErrorFactory.createError(ErrorCode.WRONG_FILE_STATE, "File has wrong state " + neonFile.getFileStatus()));
			}
		} catch (CardException ex)
		{
			notifyInfoEvent(ex.getStatus());
		} catch (FileIdException e)
		{
			notifyInfoEvent(ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error", e));
		}
		catch (Exception ex)
		{
			notifyInfoEvent(ErrorFactory.createError(ErrorCode.GENERAL_ERROR));
		}
	}

	@Override
	public JSONArray getProperties() throws SdkDetailedException
	{
		try
		{
			return sdkManager.getFileRecords();
		}
		catch (RecordException e)
		{
			throw new SdkDetailedException(e.getStatus(), "Error while fetch pending LC Message");
		}
	}

	/**
	 * This method and the two after it delegate to the message buffer. A BufferFullException keeps
	 * its status, but no cause is attached.
	 */
	@Override
	public JSONArray getPendingMessages() throws SdkDetailedException
	{
		try
		{
			return messageBuffer.exportJson();
		}
		catch (BufferFullException e)
		{
			throw new SdkDetailedException (e.getStatus(), "Error while fetch pending Lc Messages");
		}
	}

	@Override
	public void removePendingMessages() throws SdkDetailedException
	{
		try
		{
			messageBuffer.acknowledge();
		}
		catch (BufferFullException e)
		{
			throw new SdkDetailedException(e.getStatus(), "Error while remove pending Lc Messages");
		}
	}

	@Override
	public void markMessagesPending() throws SdkDetailedException
	{
		try
		{
			messageBuffer.trimToLimit();
		}
		catch (BufferFullException e)
		{
			throw new SdkDetailedException(e.getStatus(), "Error while mark LC messages pending");
		}
	}

	@Override
	public SecurityCategory2 getSdkState() throws SdkDetailedException
	{
		try
		{
			return sdkManager.readCachedProtectionLevel();
		}
		catch (RecordException e)
		{
			throw new SdkDetailedException(e.getStatus(), "Error getting security category", e);
		}
	}

	/**
	 * Returns the in-memory counter. loadStoredState fills it from the store and setMobileAppId
	 * updates it; when nothing is stored it is zero.
	 */
	@Override
	public long getLastSyncTime()
	{
	    return messageCounter;
	}

    @Override
    public SecurityCategory2 getConnectionInfo()
    {
        return sdkManager.getProtectionLevel();
    }

    @Override
    public boolean isRunning()
    {
        return running;
    }

    @Override
    public String getMobileId()
    {
        return mobileId;
    }

    /**
     * Throws once notifyInfoEventDone or finishInitialization has set the pending id to null;
     * before any registration it returns the field's initial value.
     */
    @Override
	public String getDeviceId() throws SdkDetailedException
	{
		String id = pendingRegistration;
		if (id == null)
		{
		    SdkStatus2 status = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "No pending registration found");
			throw new SdkDetailedException(status, "No pending registration found");
		}
		else
		{
			return id;
		}
	}

	/**
	 * Returns what the device info manager reports as current; notifyWarning reads the same value
	 * to decide whether to persist it or requeue it.
	 */
	@Override
	public DeviceInfo getCurrentCommand() throws SdkDetailedException
	{
		try
		{
			return deviceInfoManager.getCurrentDeviceInfo();
		}
		catch (DeviceInfoException e)
		{
			throw new SdkDetailedException(e.getStatus(), "Error while retrieving device infos", e);
		}
	}

	/**
	 * Reads the interfaces persisted by setReaderConfigFlag or notifyWarning, whereas getCardInfo
	 * asks the plugin live.
	 */
	@Override
	public RfInterfaces getCardInfoForReader() throws SdkDetailedException
	{
		try
		{
			return sdkManager.getActivationState();
		}
		catch (RecordException e)
		{
			throw new SdkDetailedException(e.getStatus(), "Error while the supported interfaces from storage", e);
		}
	}

	/**
	 * registerDeviceWithBackend takes the interfaces it registers from here.
	 */
	@Override
	public RfInterfaces getCardInfo() throws SdkDetailedException
	{
		try
		{
			return plugin.getStatus();
		}
		catch (PluginException e)
		{
			throw new SdkDetailedException(e.getStatus(), "Error while the supported interfaces from plugin", e);
		}
	}

	/**
	 * Builds a fresh device info from the device. storeDeviceInfo sends it, and notifyWarning
	 * merges an acknowledged update onto it before persisting.
	 */
	@Override
	public DeviceInfo getLastCommand() throws SdkDetailedException
	{
		try
		{
			return deviceInfoManager.createAndroidDeviceInfo();
		}
		catch (DeviceInfoException e)
		{
			throw new SdkDetailedException(e.getStatus(), "Error while retrieving device infos", e);
		}
	}

	@Override
	public OsType getReaderConfig() throws SdkDetailedException
	{
		try
		{
			return sdkManager.getDeviceType();
		}
		catch (RecordException e)
		{
			throw new SdkDetailedException(e.getStatus(), "Error while getting OsType from storage", e);
		}
	}

	/**
	 * The message is passed to cardSession.deleteKey only while a registration is pending.
	 * Otherwise, and on a CardException, the status goes to listeners through
	 * dispatchRegistrationFinished.
	 */
	@Override
	public void logError(String message)
	{
		try
		{
			if (registrationPending)
			{
				cardSession.deleteKey(message);
			}
			else
			{
			    SdkStatus2 status = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "no pending registration");
				notifyEvent(status);
			}
		}
		catch (CardException ex)
		{
			notifyEvent(ex.getStatus());
		}
	}

	@Override
	public String getLogPath() throws SdkDetailedException
	{
		try
		{
			return sdkManager.getLicenseKey();
		}
		catch (RecordException e)
		{
			throw new SdkDetailedException(e.getStatus(), "Error while getting the SDK version from storage", e);
		}
	}

	@Override
	public int getReaderCount() throws SdkDetailedException
	{
		try
		{
			return sdkManager.getRetryCount();
		}
		catch (RecordException e)
		{
			throw new SdkDetailedException(e.getStatus(), "Error while remove pending lc messages");
		}
	}

	/**
	 * Returns the number of buffered messages; disconnectReader dispatches this count.
	 */
	@Override
	public int getVersionCode()
	{
		return messageBuffer.size();
	}

	@Override
	public int getUpdateCount() throws SdkDetailedException
	{
		try {
			return sdkManager.getDatabaseVersion();
		} catch (RecordException e)
		{
			throw new SdkDetailedException(e.getStatus(), "Error while retrieve lc message counter");
		}
	}

	/**
	 * Failures never propagate: a CardException ends the sync through notifyListenersError, which
	 * clears syncInProgress and dispatches the done event.
	 */
	@Override
	public void synchronizeWithBackend()
	{
	    try
        {
            try
            {
                // Pushes any queued device info first and ignores its failure, so device info
                // cannot block the sync.
                deviceInfoManager.submitNextDeviceInfo();
            }
            catch (DeviceInfoException e) {}

            // If a sync is already running, this call does nothing. The flag is reset only by
            // notifyListenersError, so until a result arrives no other sync starts.
            if (syncInProgress == false)
            {
                // Example: verifyMetaData finds a plugin file that the file manager lacks and sets
                // metaDataMissing. This sync then passes true to setEnabled, and syncRequested
                // stays true across failed syncs until one reports OK.
                if (metaDataMissing)
                {
                    syncRequested = true;
                    metaDataMissing = false;
                }

                syncInProgress = true;

                // Listeners get the start event before the session is enabled, so the start always
                // precedes any done event raised by the session.
                flushEvents();

                cardSession.setEnabled(syncRequested);
            }
        } catch (CardException e)
        {
            notifyListenersError(e.getStatus());
        }
	}

	@Override
	public void markFileUpdated(SdkFile file) throws SdkDetailedException
	{
		try
		{
			sdkManager.setCredentials(file);
		}
		catch (RecordException e)
		{
			throw new SdkDetailedException(e.getStatus(), "Error while storing file " + file, e);
		}
	}

	@Override
	public SdkFile findNeonFile(FileIdentifier fileId) throws SdkDetailedException
	{
		try
		{
			return fileManager.findByFileIdentifier(fileId);
		}
		catch (FileException e)
		{
			throw new SdkDetailedException(e.getStatus(), "Error getting file with filename " + fileId, e);
		}
	}

	@Override
	public SdkFile findNeonFile(com.telmerex.mobile.sdk.file.FileDefinitionId fileDefId) throws SdkDetailedException
	{
		try
		{
			return fileManager.findByDefinitionId(fileDefId);
		}
		catch (FileException e)
		{
			throw new SdkDetailedException(e.getStatus(), "Error getting file with file definition id " + fileDefId, e);
		}
	}

	@Override
	public List filterFiles(DeployStatus arrays) throws SdkDetailedException
	{
		try
		{
			return fileManager.getFilesByState(arrays);
		}
		catch (FileException e)
		{
			throw new SdkDetailedException(e.getStatus(), "Error while getting files", e);
		}
	}

	/**
	 * Only looks up an existing file by name; nothing is built here.
	 */
	@Override
	public SdkFile createNeonFile(com.telmerex.mobile.sdk.file.FileName fileName) throws SdkDetailedException
	{
		try
		{
			return fileManager.findByFileName(fileName);
		}
		catch (FileException e)
		{
			throw new SdkDetailedException(e.getStatus(), "Error while getting file " + fileName, e);
		}
	}

	@Override
	public void writeFile(SdkFile obj, DefaultMode profile,
			boolean clone) throws SdkDetailedException
	{
		try
		{
			fileManager.updateDefaultFlags(obj, profile, clone);
		}
		catch (FileException e)
		{
			throw new SdkDetailedException(e.getStatus(), "Error while setting file default mode to file " + obj, e);
		}
	}

	@Override
	public boolean canWriteFile(SdkFile file, DefaultMode mode) throws SdkDetailedException
	{
		try
		{
			return fileManager.isDefaultFor(file, mode);
		}
		catch (FileException e)
		{
			throw new SdkDetailedException(e.getStatus(), "Error while getting default mode for file " + file, e);
		}
	}

	@Override
	public void undeployFile(SdkFile file, boolean force) throws SdkDetailedException
	{
		try
		{
			fileManager.undeployFile(file, force);
		}
		catch (FileException e)
		{
			throw new SdkDetailedException(e.getStatus(), "Error while deactivate file " + file, e);
		}
	}

	@Override
	public List getMigrationInfo() throws SdkDetailedException
	{
		try
		{
			return fileManager.getFileDescriptors();
		}
		catch (FileException e)
		{
			throw new SdkDetailedException(e.getStatus(), "Error while getting the migration info");
		}
	}

	@Override
	public void storeLcMessage(LcMessage message)
			throws SdkDetailedException
	{
		try
		{
			sdkManager.setServerConfig(message);
		}
		catch (RecordException e)
		{
			throw new SdkDetailedException(e.getStatus(), "Error while store LC Message");
		}
	}

	@Override
	public int markLcMessagePending(int id)
			throws SdkDetailedException
	{
		try
		{
			return sdkManager.readIntSetting(id);
		}
		catch (RecordException e)
		{
			throw new SdkDetailedException(e.getStatus(), "Error while mark LC Message as pending");
		}
	}

	/**
	 * Stamps each reader message with the HOST party, the LCPROJ endpoint and the current
	 * mobileAppId and mobile id, so those must already be loaded or stored by registration.
	 */
	@Override
	public void storeReaderLcMessage(byte[] message, TransportType transportType, FileName fileName) throws SdkDetailedException
	{
		try
		{
			messageBuffer.enqueue(Party.HOST, Endpoint.LCPROJ, fileName, mobileAppId, getMobileId(), transportType, message);
		}
		catch (BufferFullException e)
		{
			throw new SdkDetailedException(e.getStatus(), "Error while store LC message from reader");
		}
	}

	@Override
	public void storeMobileLcMessage(byte[] message, Endpoint type, FileName fileName) throws SdkDetailedException
	{
		try
		{
			// An LCPROJ message needs a file name. The WRONG_PARAMETER exception is not a
			// BufferFullException, so it leaves the catch unchanged.
			if (type == Endpoint.LCPROJ && fileName == null)
			{
				SdkStatus2 status = ErrorFactory.createError(ErrorCode.WRONG_PARAMETER, "Filename must be valid");
				throw new SdkDetailedException(status, "Error while store LC message from mobile");
			}
			// Mobile-side messages carry TransportType.UNKNOWN because no reader transport is
			// involved.
			messageBuffer.enqueue(Party.MOB, type, fileName, mobileAppId, getMobileId(), TransportType.UNKNOWN, message);
		}
		catch (BufferFullException e)
		{
			throw new SdkDetailedException(e.getStatus(), "Error while store LC message from mobile");
		}
	}

	@Override
	public void markFileAdded(SdkFile neonFile) throws SdkDetailedException
	{
		try
		{
			plugin.generateFile(neonFile);
		}
		catch (PluginException e)
		{
			throw new SdkDetailedException(e.getStatus(), "Error while setting file state " + neonFile, e);
		}
	}

	/**
	 * Uses the same fileManager.activateFile call that checkFiles applies to flagged files the
	 * plugin no longer reports as active.
	 */
	@Override
	public void markFileRemoved(SdkFile neonFile) throws SdkDetailedException
	{
		try
		{
			fileManager.activateFile(neonFile);
		}
		catch (FileException e)
		{
			throw new SdkDetailedException(e.getStatus(), "Error while activate file " + neonFile, e);
		}
	}


    @Override
    public void markFileDeleted(SdkFile neonFile) throws SdkDetailedException
    {
        try
        {
            sdkManager.updateCredentials(neonFile);
        }
        catch (RecordException e)
        {
            throw new SdkDetailedException(e.getStatus(), "Error while removing file " + neonFile, e);
        }
    }

    /**
     * Falls back to an empty array when the store cannot be read, so configureBackend and the
     * pinning toggles still reach the session.
     */
    private Certificate[] getCertificates()
    {
        try
        {
            return sdkManager.getCertificates();
        }
        catch (RecordException e)
        {
            return new Certificate[] {};
        }
    }

	/**
	 * Removes the stored mobileAppId from the given transport in MobileAppIdMode, and
	 * activateInterface adds it back; both use mobileAppId, not appId.
	 */
	@Override
	public void connectReader(TransportType type) throws SdkDetailedException
	{
		try
		{
			transportManager.removeAppId(mobileAppId, AddressingKind.MobileAppIdMode, type);
		}
		catch (TransportException e)
		{
			throw new SdkDetailedException(e.getStatus(), "Error while deactivating the interface", e);
		}
	}

	/**
	 * Forwards an explicit id, addressing mode and transport to plugin.activate and returns its
	 * result; isReaderReady with the same arguments does the same with plugin.deactivate.
	 */
	@Override
	public boolean isFileAvailable(long mobileAppId, AddressingKind mode, TransportType type)
			throws SdkDetailedException
	{
		try
		{
			return plugin.activate(mobileAppId, mode, type);
		}
		catch (PluginException e)
		{
			throw new SdkDetailedException(e.getStatus(), "Error while activate the interface", e);
		}
	}

	@Override
	public void activateInterface(TransportType type) throws SdkDetailedException
	{
		try
		{
			transportManager.addAppId(mobileAppId, AddressingKind.MobileAppIdMode, type);
		}
		catch (TransportException e)
		{
			throw new SdkDetailedException(e.getStatus(), "Error while activating the interface", e);
		}
	}

	@Override
	public void setInterfacesEnabled(boolean enabled)
	{
		transportManager.setRunning(enabled);
	}

	@Override
	public boolean isReaderConnected(TransportType type) throws SdkDetailedException
	{
		try
		{
			return transportManager.isHwEnabled(type);
		}
		catch (TransportException e)
		{
			throw new SdkDetailedException(e.getStatus(), "Error while check if the interface is enabled", e);
		}
	}

	@Override
	public boolean isReaderReady(long mobileAppId, AddressingKind mode, TransportType type)
			throws SdkDetailedException
	{
		try
		{
			return plugin.deactivate(mobileAppId, mode, type);
		}
		catch (PluginException e)
		{
			throw new SdkDetailedException(e.getStatus(), "Error while deactivate the interface", e);
		}
	}

	@Override
	public boolean isReaderReady(TransportType type) throws SdkDetailedException
	{
		try
		{
			return transportManager.isTransportActive(type);
		}
		catch (TransportException e)
		{
			throw new SdkDetailedException(e.getStatus(), "Error while check if the interface is activated", e);
		}
	}

	/**
	 * Returns the certificate pinning flag.
	 */
	@Override
	public boolean isSyncing()
	{
		return certificatePinning;
	}

	/**
	 * Turns pinning on only if it is off. The flag is set before the session call and restored
	 * when the session rejects it, so the flag always matches the last setting the session
	 * accepted.
	 */
	@Override
	public void stopSync() throws SdkDetailedException
	{
		if (certificatePinning == false)
		{
			certificatePinning = true;
			try
			{
				cardSession.setTrustedCertificates(true, getCertificates());
			} catch (CardException ex)
			{
				certificatePinning = false;
				throw new SdkDetailedException(ex.getStatus(), "Error while enable certificate pinning");
			}
		}
	}

	/**
	 * Mirror of stopSync that turns pinning off, with the same rollback when the session call
	 * fails.
	 */
	@Override
	public void disconnect() throws SdkDetailedException
	{
		if (certificatePinning)
		{
			certificatePinning = false;
			try
			{
				cardSession.setTrustedCertificates(false, getCertificates());
			} catch (CardException ex)
			{
				certificatePinning = true;
				throw new SdkDetailedException(ex.getStatus(), "Error while disable certificate pinning");
			}
		}
	}

	@Override
	public void notifyEvent(SdkStatus2 status)
	{
	    eventDispatcher.dispatchRegistrationFinished(status);
	}

	@Override
	public void notifyInfoEvent(SdkStatus2 status)
	{
	    eventDispatcher.dispatchRequestRemoveNeonFileDone(status);
	}

	/**
	 * The current buffer size is dispatched with the added-LC-message event.
	 */
	@Override
	public void disconnectReader(TransportType transportType)
	{
		int connectionId = getVersionCode();
	    eventDispatcher.dispatchAddedLcMessage(connectionId, transportType);
	}

	/**
	 * Handles the backend's answer to a device info update: a rejection requeues the update, and
	 * an acceptance persists it and sends the next one.
	 */
	@Override
	public void notifyWarning(SdkStatus2 status)
	{
		try
		{
		    DeviceInfo command = deviceInfoManager.getCurrentDeviceInfo();
		    // With no current update there is nothing to persist or requeue; only the finally
		    // block runs.
		    if (command != null)
		    {
		        if (status.isOk() == false)
                {
                    // The rejected update goes back to the front of the queue so it is tried
                    // first, but nothing is resubmitted here; a later sendDeviceInfo, addFile,
                    // removeFile or sync pushes it.
                    deviceInfoManager.enqueueDeviceInfoFirst(command);
                }
                else
                {
                    // the backend accepted the pending device infos, so they are persisted locally
                    command = DeviceInfo.merge(getLastCommand(), command);
                    // Fields are written only when the merge marks the result as modified, and
                    // each null field is skipped, so only values present in the merged info
                    // overwrite the store.
                    if (command.isModified())
                    {
                        if (command.getSecurityCategory() != null) sdkManager.setProtectionLevel(command.getSecurityCategory());
                        if (command.getOsVersion() != null) sdkManager.setAppVersion(command.getOsVersion());
                        if (command.getModel() != null) sdkManager.setDeviceModel(command.getModel());
                        if (command.getManufacturer() != null) sdkManager.setAppKey(command.getManufacturer());
                        if (command.getOsType() != null) sdkManager.setDeviceType(command.getOsType());
                        if (command.getPushToken() != null) sdkManager.setAppName(command.getPushToken());
                        if (command.getPushProvider() != null) sdkManager.setSessionInfo(command.getPushProvider());
                        if (command.getRfInterfaces() != null) sdkManager.setActivationState(command.getRfInterfaces());
                        if (command.getSerialNumber() != null) sdkManager.setDeviceSerial(command.getSerialNumber());
                    }

                    // Cleared before submitting so that the next queued update is not held back as
                    // if one were still outstanding.
                    sendingDeviceInfo = false;
                    deviceInfoManager.submitNextDeviceInfo();
                }
                sendingDeviceInfo = false;
            }
		}
		catch (DeviceInfoException e)
		{
            sendingDeviceInfo = false;
        } catch (RecordException e)
        {
            sendingDeviceInfo = false;
        }
		catch (SdkDetailedException e)
        {
            sendingDeviceInfo = false;
        }
		finally
        {
            sendingDeviceInfo = false;
        }
    }

	@Override
	public void notifyInfo(SdkStatus2 status)
	{
	    eventDispatcher.dispatchRequestAddNeonFileDone(status);
	}

    /**
     * Ends a sync. syncInProgress is always cleared, but syncRequested only on an OK status, so
     * after a failure the next synchronizeWithBackend enables the session again.
     */
    @Override
	public void notifyListenersError(SdkStatus2 status)
	{
		if (status.isOk())
		{
			syncRequested = false;
		}

		syncInProgress = false;
		eventDispatcher.dispatchSynchronizeDone(status);
	}

    @Override
	public void notifyReaderEvent(SdkStatus2 status)
	{
		notifyListenersError(status);
	}

    /**
     * Handles the result of unregistering. An OK status or BACKEND_REMOTE_ERROR wipes local state
     * through cleanUp before listeners are told, and a cleanUp failure is ignored so the event is
     * still dispatched.
     */
    @Override
	public void notifyBackendEvent(SdkStatus2 status)
	{
		if (status.isOk()|| status.getCode() == SdkStatus2.StatusCode.BACKEND_REMOTE_ERROR)
		{
			try
			{
				cleanUp();
			} catch (SdkDetailedException e) {}
		}
		eventDispatcher.dispatchUnregistered(status);
	}

    @Override
	public void cancelRequest(UUID requestId, TransportType type)
	{
		eventDispatcher.dispatchDisconnect(requestId, type);
	}

    /**
     * Completes a pending registration from the values kept by registerDeviceWithBackend and
     * notifyRegistrationPending. The finally block always dispatches registration-finished: with
     * the given status on success, or with the failure status, which the catch assigns to status,
     * when finishRegistration throws.
     */
    @Override
	public void finishInitialization(SdkStatus2 status, String connectionInfo) throws SdkDetailedException
	{
		try
		{
			finishRegistration(appId, pendingRegistration, pendingPushToken, pendingPushInfo, pendingRfInterfaces, connectionInfo);
			pendingRegistration = null;
			pendingRfInterfaces = null;
			registrationPending = false;
		} catch (SdkDetailedException e)
		{
			status = e.getStatus();
			throw new SdkDetailedException(e.getStatus(), "Error while finishing registration", e);
		} finally
        {
            eventDispatcher.dispatchRegistrationFinished(status);
        }
	}

    @Override
    public void registerDeviceWithBackend(String packageName, String userToken, PushProvider pushProvider, ConfirmationMethod confirmationMethod)
    {

        try
        {
            // The interfaces come from the plugin and are kept for finishRegistration, which
            // persists them with setReaderConfigFlag.
            RfInterfaces rfInterfaces = pendingRfInterfaces = getCardInfo();
            pendingPushToken = userToken;
            pendingPushInfo = pushProvider;
            // Uses appId, the value from the last registerDevice, and the supplied token and
            // provider; the outcome arrives later through notifyRegistrationPending or
            // notifyInfoEventDone.
            cardSession.open(appId, userToken, pushProvider, packageName, rfInterfaces, confirmationMethod);
        } catch (SdkDetailedException | CardException e)
        {
            // Any failure cancels the pending registration through notifyInfoEventDone, which also
            // clears the pending id.
            notifyInfoEventDone(e.getStatus());
        }
    }

	@Override
	public void notifyFileEvent(SdkFile file, TransportType transportType, long version,
                                long byteStringCount)
	{
	    eventDispatcher.dispatchReadNeonFile(file, transportType, version, byteStringCount);
	}

	@Override
	public void updateFileState(long mobileAppId, AddressingKind mode, TransportType type)
	{
	    eventDispatcher.dispatchRfInterfaceActivated(mobileAppId, mode, type);
	}

	@Override
	public void notifyUserEvent(long mobileAppId, AddressingKind mode, TransportType type)
	{
	    eventDispatcher.dispatchRfInterfaceDeactivated(mobileAppId, mode, type);
	}

	/**
	 * Records the new state in the transport manager before listeners hear of the change.
	 */
	@Override
	public void setReaderState(TransportType transportType, InterfaceState interfaceState)
	{
		transportManager.setTransportState(transportType, interfaceState);
		eventDispatcher.dispatchRfInterfaceChange(transportType, interfaceState);
	}

	@Override
	public void setReaderKey(TransportType transportType, ReaderReport report)
	{
	    eventDispatcher.dispatchReaderFoundReport(report);
	}

	@Override
	public void notifyFileEvent(SubFile subFile, SdkFile file, TransportType transportType,
                                long version, long byteStringCount)
	{
		eventDispatcher.dispatchReadNeonSubFile(subFile, file, transportType, version, byteStringCount);
	}

	@Override
	public void handleCardData(ApduRequest request, TransportType type)
	{
		eventDispatcher.dispatchLcMessagePolling(request, type);
	}

	@Override
	public void reportRequestError(SdkStatus2 error, UUID requestId, TransportType type)
	{
		eventDispatcher.dispatchConnectFailed(error, requestId, type);
	}

	/**
	 * Applies the app key, the current pinning setting with the stored certificates, the token and
	 * the package selection to the session in that order. registerDevice calls it on every call.
	 */
	public void configureBackend(String userToken, String packageName, String appKey) throws SdkDetailedException
	{
		try
        {
            cardSession.lockKey(appKey);
            cardSession.setTrustedCertificates(certificatePinning, getCertificates());
            cardSession.unlockKey(userToken);
            cardSession.select(packageName);
        } catch (CardException e)
        {
            throw new SdkDetailedException(e.getStatus(), "Error while configure backend", e);
        }
	}

	/**
	 * Sends the base64 form of the fixed serial string; this happens only during the first
	 * registerDevice.
	 */
	public void configurePlugin() throws SdkDetailedException
	{
	    try
        {
            plugin.sendBytes(getVersionBytes());
        } catch (PluginException e)
        {
            throw new SdkDetailedException(e.getStatus(), "Error while configure plugin", e);
        }
	}

	@Override
	public void setCardKey(ReaderReport report, int currentServiceVersion) throws SdkDetailedException
	{
		try
		{
			plugin.setRecord(report, currentServiceVersion);
		}
		catch (PluginException e)
		{
			throw new SdkDetailedException(e.getStatus(), "Error while try to connect to reader", e);
		}
	}

	/**
	 * Every update is queued first. While another is outstanding it waits until notifyWarning,
	 * after an accepted response, submits the next one; otherwise it is submitted at once.
	 */
	public void sendDeviceInfo(DeviceInfo deviceInfo) throws SdkDetailedException
	{
		deviceInfo.isModified();

		deviceInfoManager.enqueueDeviceInfo(deviceInfo);

		if (sendingDeviceInfo)
		{
			return;
		}

		try
		{
			deviceInfoManager.submitNextDeviceInfo();
		}
		catch (DeviceInfoException e)
		{
			throw new SdkDetailedException(e.getStatus(), "Error while send device infos to backend");
		}
	}

	/**
	 * Marks an update as outstanding before handing it to the session; notifyWarning clears the
	 * mark when the response arrives.
	 */
	@Override
	public void sendDeviceInfoToBackend(DeviceInfo command)
			throws SdkDetailedException
	{
		sendingDeviceInfo = true;
		try
		{
			cardSession.updateDeviceInfo(command);
		}
		catch (CardException e)
		{
			throw new SdkDetailedException (e.getStatus(), "Error while send device infos to backend");
		}
	}

	@Override
	public void handleFileUpdate(SyncResponse response) throws SdkDetailedException
	{
		try
        {
            fileManager.addOrUpdateFile(response);
        } catch (FileException e)
        {
            throw new SdkDetailedException(e.getStatus(), "Error while handling file update from server");
        }
	}

    @Override
    public void notifyRequestDone(UUID reqUuid, long handle, int rc, TransportType transportType)
    {
        eventDispatcher.dispatchProjectIdConnect(reqUuid, handle, rc, transportType);
    }

    @Override
    public void notifyFileDone(SubFile subFile, SdkFile file, TransportType transportType, long version, long byteStringCount)
    {
        eventDispatcher.dispatchWriteNeonSubFile(subFile, file, transportType, version, byteStringCount);
    }

    @Override
    public void notifyFileInterface(SdkFile file, TransportType transportType, long version, long byteStringCount)
    {
        eventDispatcher.dispatchWriteNeonFile(file, transportType, version, byteStringCount);
    }

    @Override
    public void addBaseListener(BaseEventListener listener)
    {
        eventDispatcher.removeEventListener(listener);
    }

    /**
     * Listener registration and removal go straight to the dispatcher, which exists only after
     * startEngine.
     */
    @Override
	public void removeNeonFileListener(NeonFileEventListener listener)
	{
	    eventDispatcher.removeNeonFileEventListener(listener);
	}

    @Override
	public void notifyRequestProgress(UUID reqUuid, long handle, int rc, TransportType transportType)
	{
        eventDispatcher.dispatchMobileAppIdConnect(reqUuid, handle, rc, transportType);
	}

    @Override
    public void removeReaderListener(ReaderEventListener listener)
    {
        eventDispatcher.removeReaderEventListener(listener);
    }

    @Override
	public void removeLcMessageListener(LcMessageEventListener listener)
	{
        eventDispatcher.removeLcMessageEventListener(listener);
	}

    @Override
	public void addNeonFileListener(NeonFileEventListener listener)
	{
        eventDispatcher.addNeonFileEventListener(listener);
	}

    @Override
	public void removeSdkListener(SdkEventListener listener)
	{
        eventDispatcher.removeSdkEventListener(listener);
	}

    @Override
	public void addReaderListener(ReaderEventListener listener)
	{
        eventDispatcher.addReaderEventListener(listener);
	}

    @Override
	public void addLcMessageListener(LcMessageEventListener listener)
	{
        eventDispatcher.addLcMessageEventListener(listener);
	}

    @Override
	public void removeBackendListener(BackendEventListener listener)
	{
        eventDispatcher.removeBackendEventListener(listener);
	}

    @Override
	public void addSdkListener(SdkEventListener listener)
	{
        eventDispatcher.addSdkEventListener(listener);
	}

    @Override
	public void addBackendListener(BackendEventListener listener)
	{
        eventDispatcher.addBackendEventListener(listener);
	}

	public String getStoredDeviceId() throws SdkDetailedException
	{
		try
		{
			return sdkManager.getDeviceName();
		}
		catch (RecordException e)
		{
			throw new SdkDetailedException(e.getStatus(), "Error while retrieve stored data", e);
		}
	}

	public void setSecurityCategory(SecurityCategory2 category) throws SdkDetailedException
	{
	    try
        {
            sdkManager.setProtectionLevel(category);
        } catch (RecordException e)
        {
            throw new SdkDetailedException(e.getStatus(), "Error getting security category", e);
        }
	}

    /**
     * loadStoredState chooses between reloading a registration and resetting to unregistered
     * defaults based on this value.
     */
    public boolean hasStoredState() throws SdkDetailedException
	{
		try
		{
			return sdkManager.isActivated();
		}
		catch (RecordException e)
		{
			throw new SdkDetailedException(e.getStatus(), "Error while retrieve stored data", e);
		}
	}

	public long getStoredMessageCounter() throws SdkDetailedException
	{
		try
		{
			return sdkManager.getExpiryTime();
		}
		catch (RecordException e)
		{
			throw new SdkDetailedException(e.getStatus(), "Error while retrieve stored data", e);
		}
	}

	public String getStoredMobileId() throws SdkDetailedException
	{
		try
		{
			return sdkManager.getServerUrl();
		}
		catch (RecordException e)
		{
			throw new SdkDetailedException(e.getStatus(), "Error while retrieve stored data", e);
		}
	}

	/**
	 * running changes only after the store accepts the flag, so it keeps its old value when
	 * setTrusted throws.
	 */
	public void setStoredRegistered(boolean storedRegistered) throws SdkDetailedException
	{
		try
		{
			sdkManager.setTrusted(storedRegistered);
			running = storedRegistered;
		}
		catch (RecordException e)
		{
			throw new SdkDetailedException(e.getStatus(), "Error while setting stored data", e);
		}
	}

	/**
	 * Brings the in-memory state in line with the store. With a stored registration it reloads
	 * ids, files and counters, resends the device id to the plugin and checks the plugin's files
	 * against the file manager; without one it resets running, mobileId and messageCounter.
	 */
	private void loadStoredState() throws SdkDetailedException
	{
		if (hasStoredState())
		{
			// running is set first, so storeMobileAppId, called later in registerDevice, no longer
			// overwrites the stored id.
			running = true;
			mobileId = getStoredMobileId();
			loadSettings();
			loadFiles();
			try
            {
                messageBuffer.refreshCount();
            } catch (BufferFullException e)
            {
                throw new SdkDetailedException(e.getStatus(), "Error while setting lc Message counter");
            }
			messageCounter = getStoredMessageCounter();
			sendDeviceIdToPlugin();
			// verifyMetaData only marks missing metadata for the next sync, while checkFiles acts
			// at once on flagged files the plugin no longer has active.
			verifyMetaData();
			checkFiles();
		}
		else
		{
			running = false;
			mobileId = "";
			messageCounter = 0;
		}
	}

	/**
	 * The field is updated before the store write, so if the write fails the field already holds
	 * the new id while the store keeps the old one.
	 */
	public void storeMobileId(String mobileId) throws SdkDetailedException
	{
		try
		{
			this.mobileId = mobileId;
			sdkManager.setSerialNumber(mobileId);
		}
		catch (RecordException e)
		{
			throw new SdkDetailedException(e.getStatus(), "Error while store data", e);
		}
	}

	public void storeData(String refreshToken) throws SdkDetailedException
	{
	    try
        {
            sdkManager.setLicenseKey(refreshToken);
        } catch (RecordException e)
        {
            throw new SdkDetailedException(e.getStatus(), "Error while store data", e);
        }
	}

	/**
	 * Writes only while unregistered. Example: registerDevice on a registered device with a
	 * different id leaves the stored mobileAppId as it was, while finishRegistration, running
	 * after cleanUp has cleared running, writes the new one.
	 */
	public void storeMobileAppId(long mobileAppId) throws SdkDetailedException
	{
	    try
        {
            if (isRunning() == false)
            {
                sdkManager.setExpiryTime(mobileAppId);
                this.mobileAppId = mobileAppId;
            }

        } catch (RecordException e)
        {
            throw new SdkDetailedException(e.getStatus(), "Error storing mobile app id", e);
        }
	}

	/**
	 * Fills mobileAppId from the store; loadStoredState calls it only when a registration is
	 * stored.
	 */
	public void loadSettings() throws SdkDetailedException
	{
		try
		{
			mobileAppId = sdkManager.getLastSyncTime();
		}
		catch (RecordException e)
		{
			throw new SdkDetailedException(e.getStatus(), "Error while loading settings from storage", e);
		}
	}

	public void setOsType(OsType osType) throws SdkDetailedException
	{
	    try
        {
            sdkManager.setDeviceType(osType);
        } catch (RecordException e)
        {
            throw new SdkDetailedException(e.getStatus(), "Error while setting OsType to storage", e);
        }
	}

    public void setReaderConfigFlag(RfInterfaces rfInterfaces) throws SdkDetailedException
    {
        try
        {
            sdkManager.setActivationState(rfInterfaces);
        } catch (RecordException e)
        {
            throw new SdkDetailedException(e.getStatus(), "Error while store supported rf Interfaces", e);
        }
    }

	public void setPushInfo(PushProvider pushInfo) throws SdkDetailedException {
		try {
			sdkManager.setSessionInfo(pushInfo);
		} catch (RecordException e) {
			throw new SdkDetailedException(e.getStatus(), "Error while setting push token", e);
		}
	}
	public void setPushToken(String pushToken) throws SdkDetailedException
	{
	    try
        {
            sdkManager.setAppName(pushToken);
        } catch (RecordException e)
        {
            throw new SdkDetailedException(e.getStatus(), "Error while setting push token", e);
        }
	}

	@Override
	public void releaseFile(SdkFile file)
	{
	    eventDispatcher.dispatchNeonFileChanged(file);
	}

	/**
	 * A LC_SERVICE0_QUEUE_FULL failure keeps its status, so callers can tell a full queue apart
	 * from other failures, which all become GENERAL_ERROR.
	 */
	@Override
	public void sendCommandBytes(byte[] command, TransportType transportType) throws SdkDetailedException
	{
	    try
        {
            plugin.writePassword(command, transportType, 0L);
        } catch (PluginException e)
        {
            SdkStatus2 status = e.getStatus();
            if (com.telmerex.mobile.sdk.config.ErrorCode.LC_SERVICE0_QUEUE_FULL.getCode() != status.getReason().getCode())
            {
                status = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error while sending password", e);
            }
            throw new SdkDetailedException(status,"Error while sending password", e);
        }
	}

    @Override
    public void sendApduBytes(byte[] command, TransportType transportType)
    {
        eventDispatcher.dispatchPasswordRequest(command, transportType);
    }

    /**
     * Same mapping as sendCommandBytes, but the status kept is LC_MESSAGE_QUEUE_FULL.
     */
    @Override
	public void sendApduToReader(byte[] apdu, ApduRequest request, TransportType type) throws SdkDetailedException
	{
		try
        {
            plugin.writeBytes(apdu, request, type);
        } catch (PluginException e)
        {
            SdkStatus2 status = e.getStatus();
            if (com.telmerex.mobile.sdk.config.ErrorCode.LC_MESSAGE_QUEUE_FULL.getCode() != status.getReason().getCode())
            {
                status = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error while sending message", e);
            }
            throw new SdkDetailedException(status,"Error while sending message", e);
        }
	}

    @Override
	public void notifyApduResponse(byte[] apdu, ApduRequest request, TransportType type)
	{
        eventDispatcher.dispatchLcMessage(apdu, request, type);
	}

    /**
     * Stops the plugin and ignores any failure, so a release never throws.
     */
    @Override
    public void releasePlugin()
    {
        try
        {
            plugin.stop();
        } catch (Exception e) {}
    }

    /**
     * Dispatches the sync-start event; synchronizeWithBackend calls it before enabling the
     * session.
     */
    public void flushEvents()
	{
	    eventDispatcher.dispatchSynchronizeStart();
	}

    /**
     * The store is written before the field, so the in-memory counter stays unchanged when the
     * write fails.
     */
    @Override
    public void setMobileAppId(long messageCounter) throws SdkDetailedException
    {
        try
        {
            sdkManager.setLastSyncTime(messageCounter);
            this.messageCounter = messageCounter;
        } catch (RecordException e)
        {
            throw new SdkDetailedException(e.getStatus(), "Error while store data", e);
        }
    }

    /**
     * Sends the device info freshly built by getLastCommand through the normal queue.
     */
    public void storeDeviceInfo() throws SdkDetailedException
    {
        sendDeviceInfo(getLastCommand());
    }

	/**
	 * Checks each identifier the plugin lists against the file manager. The first one it cannot
	 * find sets metaDataMissing and ends the loop; plugin errors keep their status, and any other
	 * exception becomes GENERAL_ERROR.
	 */
	public void verifyMetaData() throws SdkDetailedException
	{
		try
        {
            ArrayList<FileIdentifier> arrayList = plugin.getList();
            for (FileIdentifier fid : arrayList)
            {
                try
    			{
    			    fileManager.findByFileIdentifier(fid);
    			}
    			catch (FileException e)
    			{
    				metaDataMissing = true;
    				break;
    			}
            }
        } catch (PluginException e)
        {
            throw new SdkDetailedException(e.getStatus(), "Error while checking meta data ", e);
        }
        catch (Exception e)
        {
            SdkStatus2 status = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error", e);
            throw new SdkDetailedException(status,"Error while checking meta data", e);
        }
	}

	/**
	 * For each flagged file it asks the plugin whether the file is active and passes the inactive
	 * ones to fileManager.activateFile.
	 */
	public void checkFiles() throws SdkDetailedException
	{
		try
		{
			List<SdkFile> list = fileManager.getFiles();
			for (SdkFile file : list)
			{
				if (file.isFlagged())
				{
                    FileIdentifier fileid = new FileIdentifier(file.getFileId().getProjectId(), file.getFileId().getFileId());
					// a file unknown to the plugin counts as not available
					boolean isAvailable = false;
					try
					{
						isAvailable = plugin.query(fileid).isActive();
					}
					catch (PluginException e)
					{
						// Only FILE_NOT_FOUND is tolerated. Any other plugin error is rethrown
						// with its status and stops the loop, so later files go unchecked.
						if (e.getStatus().getReason().getCode() != com.telmerex.mobile.sdk.config.ErrorCode.FILE_NOT_FOUND.getCode())
						{
							throw new PluginException(e.getStatus());
						}
					}
					if (isAvailable == false)
					{
						fileManager.activateFile(file);
					}
				}
			}
		}
		catch (FileException | PluginException e)
		{
			throw new SdkDetailedException(e.getStatus(), "Error while checking files ", e);
		}
		catch (Exception e)
		{
		    SdkStatus2 status = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error", e);
			throw new SdkDetailedException(status,"Error while checking files", e);
		}
	}

	/**
	 * finishRegistration calls this, so device info queued before the new registration is dropped
	 * instead of being sent.
	 */
	public void clearDeviceInfoQueue()
	{
		deviceInfoManager.clearQueue();
	}

	/**
	 * Clears files, transports, the running flag, the mobile id and the plugin, then closes the
	 * record store and reopens it with the protection level sdkManager reports. On a failure the
	 * steps already done stay done.
	 */
	public void cleanUp() throws SdkDetailedException
	{
		try
		{
			fileManager.clear();
			transportManager.reset();
			running = false;
			mobileId = "";
			plugin.reset();
			this.sdkManager.closeDatabase();
			this.sdkManager.ensureDatabaseReady(this.sdkManager.getProtectionLevel());
		} catch (RecordException | PluginException ex)
		{
			throw new SdkDetailedException(ex.getStatus(), "Error while clean up", ex);
		}
	}

	/**
	 * Only a running SDK disconnects the session. Otherwise SDK_NOT_REGISTERED, like any failure,
	 * goes through notifyBackendEvent, which wipes local state only for an OK status or
	 * BACKEND_REMOTE_ERROR.
	 */
	@Override
	public void shutdown()
	{
		try
		{
			if (isRunning())
			{
				cardSession.disconnect();
			}
			else
			{
			    SdkStatus2 status = ErrorFactory.createError(ErrorCode.SDK_NOT_REGISTERED, "not registered");
				notifyBackendEvent(status);
			}
		}
		catch (CardException | SdkDetailedException e)
		{
			notifyBackendEvent(e.getStatus());
		}
	}

	/**
	 * Encodes the fixed serial string through ErrorFactory for the plugin; an encoding failure
	 * keeps its status.
	 */
	public byte[] getVersionBytes() throws SdkDetailedException
	{
		try
		{
			return ErrorFactory.toBase64Bytes(getSerialNumber());
		}
		catch (SdkErrorException e)
		{
			throw new SdkDetailedException(e.getStatus(), "Error while converting sdk version to base64", e);
		}
	}

	/**
	 * Converts the stored device id, read through getStoredDeviceId, into the bytes
	 * sendDeviceIdToPlugin writes.
	 */
	public byte[] getDeviceIdBytes() throws SdkDetailedException
	{
		try
		{
			return ErrorFactory.toBytes(getStoredDeviceId());
		}
		catch (SdkErrorException e)
		{
			throw new SdkDetailedException(e.getStatus(), "Error while getting device id");
		}
	}

	@Override
    public void notifyListenersDone(SdkStatus2 status)
    {

    }

    /**
     * Cancels a pending registration: it clears the flag and the id before telling listeners, so
     * getDeviceId throws and logError refuses from then on.
     */
    @Override
    public void notifyInfoEventDone(SdkStatus2 status)
    {
        registrationPending = false;
        pendingRegistration = null;
        eventDispatcher.dispatchRegistrationInitialized(status);
    }

    /**
     * Starts the pending phase. The id stored here is what finishInitialization later persists as
     * the mobile id.
     */
    @Override
    public void notifyRegistrationPending(SdkStatus2 status, String pendingRegId)
    {
        registrationPending = true;
        pendingRegistration = pendingRegId;
        eventDispatcher.dispatchRegistrationInitialized(status);
    }

    /**
     * An OK status resets the card session and reports only a reset failure. A failing status ends
     * the sync at once through notifyListenersError.
     */
    @Override
    public void reportError(SdkStatus2 status)
    {
        if (status.isOk())
        {
            try
            {
                cardSession.reset();
            } catch (CardException e)
            {
                notifyListenersError(e.getStatus());
            }
        }
        else
        {
            notifyListenersError(status);
        }
    }

	// resets the local state and persists the data of a completed registration
	private void finishRegistration(long registeredAppId, String registeredMobileId, String pushToken, PushProvider pushInfo,
			RfInterfaces rfInterfaces, String data) throws SdkDetailedException
	{
		// cleanUp clears running, which lets storeMobileAppId below write the new id instead of
		// keeping the old one.
		cleanUp();
		clearDeviceInfoQueue();
		storeMobileAppId(registeredAppId);
		storeMobileId(registeredMobileId);
		setPushToken(pushToken);
		setPushInfo(pushInfo);
		storeData(data);
		setReaderConfigFlag(rfInterfaces);
		// running becomes true only after all the values above are written; if any write throws,
		// the registration is left unmarked.
		setStoredRegistered(true);
		setOsType(OsType.ANDROID);
		SecurityCategory2 category;
		// If the protection level cannot be read, UNKNOWN is stored in its place.
		try
		{
			category = sdkManager.getProtectionLevel();
		}
		catch (Exception e)
		{
			category = SecurityCategory2.UNKNOWN;
		}
		setSecurityCategory(category);
		// The reload now finds stored state, so it refills mobile id, files and counters, checks
		// metadata and files, and sends the device id; the call after it sends the device id
		// again.
		loadStoredState();
		sendDeviceIdToPlugin();
	}
 }
