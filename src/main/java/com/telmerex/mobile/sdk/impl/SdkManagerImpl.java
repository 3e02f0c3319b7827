/*
 * Implements the public SDK manager as a process-wide singleton. It checks preconditions and
 * converts public API types before handing each call to one SdkCore instance (an SdkCore2), which
 * the constructor creates, initialises and starts. Many public methods follow one pattern:
 * ensureStarted (core.isBackendAvailable), sometimes ensureRegistered (core.isRunning), conversion
 * through the private to... mappers, then a single core call. Methods declared to throw wrap the
 * internal SdkDetailedException into an SdkException with an SdkError category. Void request
 * methods such as registration, file requests, synchronisation and reader connection instead pass
 * the inner status to a core notify or report method. setNeonFileActive and setRfInterfaceActive
 * share one lock, so on one instance those two never interleave.
 */
package com.telmerex.mobile.sdk.impl;

import android.app.Service;
import android.content.Context;

import com.telmerex.mobile.sdk.api.TelmerexMobileSdkManager;
import com.telmerex.mobile.sdk.api.exception.SdkException;
import com.telmerex.mobile.sdk.api.listener.BackendEventListener;
import com.telmerex.mobile.sdk.api.listener.BaseEventListener;
import com.telmerex.mobile.sdk.api.listener.LcMessageEventListener;
import com.telmerex.mobile.sdk.api.listener.NeonFileEventListener;
import com.telmerex.mobile.sdk.api.listener.ReaderEventListener;
import com.telmerex.mobile.sdk.api.listener.SdkEventListener;
import com.telmerex.mobile.sdk.api.types.LcConfirmationMethod;
import com.telmerex.mobile.sdk.api.types.LcMessageMode;
import com.telmerex.mobile.sdk.api.types.NeonFile;
import com.telmerex.mobile.sdk.api.types.NeonFileDefaultMode;
import com.telmerex.mobile.sdk.api.types.NeonFileParameter;
import com.telmerex.mobile.sdk.api.types.NeonFileState;
import com.telmerex.mobile.sdk.api.types.PushType;
import com.telmerex.mobile.sdk.api.types.ReaderFoundReport;
import com.telmerex.mobile.sdk.api.types.RfInterface;
import com.telmerex.mobile.sdk.api.types.SdkError;
import com.telmerex.mobile.sdk.api.types.SdkStatus;
import com.telmerex.mobile.sdk.api.types.SecurityCategory;
import com.telmerex.mobile.sdk.core.ErrorCode;
import com.telmerex.mobile.sdk.core.ErrorFactory;
import com.telmerex.mobile.sdk.core.SdkCore;
import com.telmerex.mobile.sdk.core.SdkCore2;
import com.telmerex.mobile.sdk.core.SdkDetailedException;
import com.telmerex.mobile.sdk.file.DeployStatus;
import com.telmerex.mobile.sdk.file.Endpoint;
import com.telmerex.mobile.sdk.file.FileDefinitionId;
import com.telmerex.mobile.sdk.file.FileName;
import com.telmerex.mobile.sdk.file.PushProvider;
import com.telmerex.mobile.sdk.file.SdkFile;
import com.telmerex.mobile.sdk.model.ConfirmationMethod;
import com.telmerex.mobile.sdk.model2.ReaderReport;
import com.telmerex.mobile.sdk.model2.RfInterfaces;
import com.telmerex.mobile.sdk.model2.SecurityCategory2;
import com.telmerex.mobile.sdk.model2.SdkStatus2;
import com.telmerex.mobile.sdk.neonfile.NeonFileImpl;
import com.telmerex.mobile.sdk.convert.ReaderFoundReportConverter;
import com.telmerex.mobile.sdk.neonfile.SdkStatusFactory;
import com.telmerex.mobile.sdk.types.ApduRequest;
import com.telmerex.mobile.sdk.types.DefaultMode;
import com.telmerex.mobile.sdk.internal.FileParameterPair;
import com.telmerex.mobile.sdk.types.TransportType;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Keeps no per-call state of its own besides the core and the lock; all SDK state is held behind
 * the core.
 */
public class SdkManagerImpl implements TelmerexMobileSdkManager {
   /**
    * Guards creation of instance in getInstance; being static, it serialises creation across all
    * callers in the process.
    */
   private static final Object instanceLock = new Object();
   /**
    * Assigned only after the constructor returns normally, so a failed construction leaves it null
    * and the next getInstance call tries again.
    */
   private static TelmerexMobileSdkManager instance;
   /**
    * Written under instanceLock on each creation attempt, including attempts whose construction
    * then fails.
    */
   private static Context appContext;
   private final SdkCore core;
   /**
    * Monitor taken only by setNeonFileActive and setRfInterfaceActive, so those two calls never
    * run at the same time on this instance.
    */
   private final Object listenerLock;
   
   private SdkManagerImpl(Context context) throws SdkException {
      this.core = new SdkCore2();
      // init runs before startEngine; the context given here is the application context, or the
      // Service, chosen by getInstance.
      this.core.init(context);
      this.listenerLock = new Object();

      try {
         // A failure to start is rethrown as an SdkException with GENERAL_ERROR, so getInstance
         // publishes no instance and the caller sees the cause.
         this.core.startEngine();
      } catch (SdkDetailedException e) {
         SdkStatus status = SdkStatusFactory.create(SdkError.GENERAL_ERROR, e);
         throw new SdkException(status);
      }
   }

   public static TelmerexMobileSdkManager getInstance(Context context) throws SdkException {
      // Fast path reads the field without locking. Once it is set, the context argument is ignored
      // entirely, so even a null context returns the existing manager.
      TelmerexMobileSdkManager singleton = instance;
      if (singleton == null) {
         synchronized(instanceLock) {
            // Re-read under the lock so that two threads racing past the first check build only
            // one manager.
            singleton = instance;
            if (singleton == null) {
               SdkStatus2 status2;
               SdkStatus status;
               if (context == null) {
                  // A null context is rejected only while no instance exists yet.
                  status2 = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Context is null, not valid");
                  status = SdkStatusFactory.create(SdkError.GENERAL_ERROR, status2);
                  throw new SdkException(status);
               }

               // Keeping the application context means the singleton does not retain the caller's
               // own component context.
               appContext = context.getApplicationContext();
               // Fallback: a Service whose getApplicationContext returns null is used directly;
               // any other context without an application context fails just below.
               if (appContext == null && context instanceof Service) {
                  appContext = context;
               }

               if (appContext == null) {
                  status2 = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Context is null, not valid");
                  status = SdkStatusFactory.create(SdkError.GENERAL_ERROR, status2);
                  throw new SdkException(status);
               }

               singleton = new SdkManagerImpl(appContext);
               instance = singleton;
            }
         }
      }

      return singleton;
   }

   private void beginCall() throws SdkDetailedException {
   }

   private void endCall() {
   }

   /**
    * Gate used by most public calls: throws NOT_STARTED while core.isBackendAvailable() is false.
    * isStarted reports the same value without throwing.
    */
   private void ensureStarted() throws SdkDetailedException {
      if (!this.core.isBackendAvailable()) {
         SdkStatus2 status = ErrorFactory.create(ErrorCode.NOT_STARTED, "SDK is not started. Call start(...) at least once.");
         throw new SdkDetailedException(status, "SDK is not started. Call start(...) at least once.");
      }
   }

   /**
    * Throws SDK_NOT_REGISTERED when core.isRunning() is false, the same flag isRegisteredToBackend
    * returns. Callers run it after ensureStarted, so the not-started error wins when both fail.
    */
   private void ensureRegistered() throws SdkDetailedException {
      SdkStatus2 status = ErrorFactory.create(ErrorCode.SDK_NOT_REGISTERED, "SDK is not registered.");
      if (!this.core.isRunning()) {
         throw new SdkDetailedException(status, "SDK is not registered.");
      }
   }

   /**
    * Calls core.getCardInfo() only for its effect and discards the result; it runs before each
    * isReaderConnected check in this class.
    */
   private void refreshCoreState() throws SdkDetailedException {
      this.core.getCardInfo();
   }

   /**
    * Throws INTERFACE_NOT_HW_ENABLED when core.isReaderConnected(transport) is false after the
    * refresh. connectToReader and setRfInterfaceActive call it before ensureInterfaceActive.
    */
   private void ensureInterfaceEnabled(TransportType transport) throws SdkDetailedException {
      this.refreshCoreState();
      SdkStatus2 status = ErrorFactory.create(ErrorCode.INTERFACE_NOT_HW_ENABLED, "RF Interface not hardware enabled");
      boolean isConnected = this.core.isReaderConnected(transport);
      if (!isConnected) {
         throw new SdkDetailedException(status, "Rf Interface " + transport + "not active");
      }
   }

   /**
    * Throws INTERFACE_NOT_ACTIVE unless core.isReaderReady(transport) is true; isRfInterfaceActive
    * returns the same value without throwing.
    */
   private void ensureInterfaceActive(TransportType transportByType) throws SdkDetailedException {
      SdkStatus2 status = ErrorFactory.create(ErrorCode.INTERFACE_NOT_ACTIVE, "RF Interface not active");
      boolean isInterfaceActive = this.core.isReaderReady(transportByType);
      if (!isInterfaceActive) {
         throw new SdkDetailedException(status, "Rf Interface " + transportByType + "not active");
      }
   }

   /**
    * Null is invalid, and lengths 0 through 32768 inclusive pass: a 32768-byte message is
    * accepted, a 32769-byte one rejected. Callers test null themselves first to give a more
    * specific message.
    */
   private boolean isValidLcMessage(byte[] payload) {
      if (payload == null) {
         return false;
      } else {
         return payload.length <= 32768;
      }
   }

   /**
    * Same rule with a 200-byte ceiling, shared by reader messages and passwords: an empty array
    * passes, 200 bytes pass, 201 bytes fail.
    */
   private boolean isValidShortPayload(byte[] payload) {
      if (payload == null) {
         return false;
      } else {
         return payload.length <= 200;
      }
   }

   private void validatePushToken(String token) throws SdkDetailedException {
      try {
         if (token != null) {
            // The limit counts UTF-8 bytes, not characters. A 2000-character token whose
            // characters each take three bytes encodes to 6000 bytes and is rejected, while 4096
            // ASCII characters give exactly 4096 bytes and pass.
            int tokenLength = token.getBytes("UTF-8").length;
            if (tokenLength > 4096) {
               SdkStatus2 status = ErrorFactory.create(ErrorCode.WRONG_PARAMETER, "Push token must not be greater than 4096 bytes");
               throw new SdkDetailedException(status, "Push token must not be greater than 4096 bytes");
            }
            return;
         }
         SdkStatus2 status = ErrorFactory.create(ErrorCode.WRONG_PARAMETER, "push token is null");
         throw new SdkDetailedException(status, "push token is null");
      } catch (SdkDetailedException e) {
         throw e;
      } catch (Exception e) {
         SdkStatus2 status = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error");
         throw new SdkDetailedException(status, "Error");
      }
   }

   /**
    * Maps the public file state one-to-one onto the core's DeployStatus. Any constant not listed
    * falls back to DeployStatus.unknown instead of failing, and a null state makes the switch
    * throw NullPointerException.
    */
   private DeployStatus toNeonFileStateCode(NeonFileState state) {
      DeployStatus statusCode;
      switch(state) {
      case AVAILABLE:
         statusCode = DeployStatus.available;
         break;
      case REQUEST_ADD:
         statusCode = DeployStatus.request_add;
         break;
      case REQUEST_REMOVE:
         statusCode = DeployStatus.request_remove;
         break;
      case DEPLOYED:
         statusCode = DeployStatus.deployed;
         break;
      case DEPLOY_IN_PROGRESS:
         statusCode = DeployStatus.deploy_in_progress;
         break;
      case REMOVE_IN_PROGRESS:
         statusCode = DeployStatus.remove_in_progress;
         break;
      case REMOVED:
         statusCode = DeployStatus.removed;
         break;
      case REJECTED:
         statusCode = DeployStatus.rejected;
         break;
      default:
         statusCode = DeployStatus.unknown;
      }

      return statusCode;
   }

   /**
    * Only the three listed interfaces map to a transport, with NFC_HCE becoming TransportType.HCE.
    * Any other constant throws WRONG_PARAMETER, which is how the public RF methods reject
    * unsupported interfaces.
    */
   private TransportType toRfInterfaceType(RfInterface rfInterface) throws SdkDetailedException {
      TransportType transportType;
      switch(rfInterface) {
      case BLE_PERIPHERAL:
         transportType = TransportType.BLE_PERIPHERAL;
         break;
      case BLE_CENTRAL:
         transportType = TransportType.BLE_CENTRAL;
         break;
      case NFC_HCE:
         transportType = TransportType.HCE;
         break;
      default:
         SdkStatus2 status = ErrorFactory.create(ErrorCode.WRONG_PARAMETER, "RF interface not supported");
         throw new SdkDetailedException(status, "RF interface not supported");
      }

      return transportType;
   }

   /**
    * LC_PROJECT_DEFAULT maps to PROJECT_DEFAULT and MOBILE_APP_DEFAULT to GLOBAL_DEFAULT; any
    * other value throws WRONG_PARAMETER.
    */
   private DefaultMode toFileDefaultScope(NeonFileDefaultMode defaultMode) throws SdkDetailedException {
      DefaultMode mode;
      switch(defaultMode) {
      case LC_PROJECT_DEFAULT:
         mode = DefaultMode.PROJECT_DEFAULT;
         break;
      case MOBILE_APP_DEFAULT:
         mode = DefaultMode.GLOBAL_DEFAULT;
         break;
      default:
         SdkStatus2 status = ErrorFactory.create(ErrorCode.WRONG_PARAMETER, "Unknown File Default mode");
         throw new SdkDetailedException(status, "Unknown File Default mode");
      }

      return mode;
   }

   /**
    * A null check only, used by every registerFor method so that a null listener fails with
    * WRONG_PARAMETER before reaching the core.
    */
   private void requireListener(BaseEventListener listener) throws SdkDetailedException {
      if (listener == null) {
         SdkStatus2 status = ErrorFactory.create(ErrorCode.WRONG_PARAMETER, "Listener is not valid");
         throw new SdkDetailedException(status, "Listener is not valid");
      }
   }

   /**
    * A null input and a null converter result both throw READER_FOUND_REPORT_INVALID, so a
    * returned ReaderReport is never null.
    */
   private ReaderReport toReaderInfo(ReaderFoundReport report) throws SdkDetailedException {
      SdkStatus2 status;
      if (report == null) {
         status = ErrorFactory.create(ErrorCode.READER_FOUND_REPORT_INVALID, "Reader found report is null");
         throw new SdkDetailedException(status, "Reader found report is null");
      } else {
         ReaderReport innerReport = ReaderFoundReportConverter.convert(report);
         if (innerReport == null) {
            status = ErrorFactory.create(ErrorCode.READER_FOUND_REPORT_INVALID, "Reader found report is not valid");
            throw new SdkDetailedException(status, "Reader found report is not valid");
         } else {
            return innerReport;
         }
      }
   }

   /**
    * FCM is the only accepted push type; every other value throws WRONG_PARAMETER.
    */
   private PushProvider toPushTokenType(PushType type) throws SdkDetailedException {
      PushProvider pushType;
      switch(type) {
      case FCM:
         pushType = PushProvider.FCM;
         break;
      default:
         SdkStatus2 status = ErrorFactory.create(ErrorCode.WRONG_PARAMETER, "Unknown Push Type");
         throw new SdkDetailedException(status, "Unknown Push Type");
      }

      return pushType;
   }

   /**
    * Resolves a public NeonFile to a core handle. A file with a file id is built from project id
    * and file id through core.createNeonFile; otherwise a file with a definition name is looked up
    * through core.findNeonFile. A file id takes priority when both exist.
    */
   private SdkFile toNeonFileHandle(NeonFile file) throws SdkException {
      try {
         SdkFile neonFileHandle;
         // Null files and files with neither identifier are rejected as FILE_INVALID.
         if (file == null) {
            SdkStatus2 status2 = ErrorFactory.create(ErrorCode.FILE_INVALID, "File not valid");
            SdkStatus status = SdkStatusFactory.create(SdkError.GENERAL_ERROR, status2);
            throw new SdkException(status);
         } else if (file.hasFileId()) {
            FileName fileName = new FileName(file.getLcProjectId(), file.getFileId());
            neonFileHandle = this.core.createNeonFile(fileName);
            return neonFileHandle;
         } else if (file.hasFileDefinitionName()) {
            FileDefinitionId fileId = new FileDefinitionId(file.getLcProjectId(), file.getFileDefinitionName());
            neonFileHandle = this.core.findNeonFile(fileId);
            return neonFileHandle;
         } else {
            SdkStatus2 status2 = ErrorFactory.create(ErrorCode.FILE_INVALID, "File not valid");
            SdkStatus status22 = SdkStatusFactory.create(SdkError.GENERAL_ERROR, status2);
            throw new SdkException(status22);
         }
      } catch (Exception e) {
         SdkStatus status3 = SdkStatusFactory.create(SdkError.GENERAL_ERROR, e);
         throw new SdkException(status3);
      }
   }

   /**
    * Request-style call that throws no SdkDetailedException to its caller. Failures go to
    * core.reportRequestError with the reader's sender UUID. The transport is always BLE_CENTRAL,
    * whatever the report contains.
    */
   @Override
   public void connectToReader(ReaderFoundReport report, int timeout) {
      try {
         ReaderReport readerReport = null;
         try {
            this.beginCall();
            // Converted before the started check, so that any later failure can be attributed to
            // this reader's UUID; an invalid report is reported even when the SDK is not started.
            readerReport = this.toReaderInfo(report);
            this.ensureStarted();
            TransportType transportType = TransportType.BLE_CENTRAL;
            // The interface must be both hardware-enabled and active. The enabled check runs
            // first, so a disabled interface reports INTERFACE_NOT_HW_ENABLED rather than
            // INTERFACE_NOT_ACTIVE.
            this.ensureInterfaceEnabled(transportType);
            this.ensureInterfaceActive(transportType);
            // The timeout goes to core.setCardKey unchanged; no range check is made here.
            this.core.setCardKey(readerReport, timeout);
         } catch (SdkDetailedException e) {
            // without a valid report the failure is reported for the all-zero reader id
            UUID readerId = readerReport == null ? UUID.fromString("00000000-0000-0000-0000-000000000000") : readerReport.getSenderUuid();
            // The error is tagged with BLE_CENTRAL, the same transport checked above.
            this.core.reportRequestError(e.getStatus(), readerId, TransportType.BLE_CENTRAL);
         }
      } finally {
         this.endCall();
      }
   }

   /**
    * Passes the display name to core.logError as it is. Failures are not thrown: the status of an
    * SdkDetailedException goes to core.notifyEvent.
    */
   @Override
   public void registerWithBackend(String displayName) {
      try {
         this.beginCall();
         this.ensureStarted();
         this.core.logError(displayName);
      } catch (SdkDetailedException e) {
         SdkStatus2 error = e.getStatus();
         this.core.notifyEvent(error);
      }
      finally {
         this.endCall();
      }
   }

   /**
    * Returns the list reference obtained from core.getNeonFiles without making a copy here; a
    * not-started SDK yields GENERAL_ERROR wrapping NOT_STARTED.
    */
   @Override
   public List getAllNeonFiles() throws com.telmerex.mobile.sdk.api.exception.SdkException {
      try {
         this.beginCall();
         this.ensureStarted();
         List files = this.core.getNeonFiles();
         List result = files;
         return result;
      } catch (SdkDetailedException e) {
         SdkStatus status = SdkStatusFactory.create(SdkError.GENERAL_ERROR, e);
         throw new SdkException(status);
      }
      finally {
         this.endCall();
      }
   }

   @Override
   public List getAllNeonFilesWithState(NeonFileState neonFileState) throws SdkException {
      try {
         this.beginCall();
         this.ensureStarted();
         // The public state is translated to a DeployStatus before filtering, so an unlisted state
         // filters on DeployStatus.unknown.
         DeployStatus pushProvider = this.toNeonFileStateCode(neonFileState);
         List deployFilesWithStatus = this.core.filterFiles(pushProvider);
         List deployStatuses = deployFilesWithStatus;
         return deployStatuses;
      } catch (SdkDetailedException e) {
         SdkStatus status = SdkStatusFactory.create(SdkError.GENERAL_ERROR, e);
         throw new SdkException(status);
      }
      finally {
         this.endCall();
      }
   }

   /**
    * Translates the core category constant by constant. A value outside the five known ones throws
    * GENERAL_ERROR, which the handler below rewraps into an SdkException.
    */
   @Override
   public SecurityCategory getCurrentSecurityCategory() throws SdkException {
      SecurityCategory category;
      try {
         this.beginCall();
         this.ensureStarted();
         SecurityCategory2 securityCategory2 = this.core.getConnectionInfo();
         SdkStatus2 status;
         switch(securityCategory2) {
         case NONE:
            category = SecurityCategory.NONE;
            return category;
         case NO_PROTECTION:
            category = SecurityCategory.NO_PROTECTION;
            return category;
         case SW_PROTECTION:
            category = SecurityCategory.SW_PROTECTION;
            return category;
         case OS_PROTECTION:
            category = SecurityCategory.OS_PROTECTION;
            return category;
         case HW_PROTECTION:
            category = SecurityCategory.HW_PROTECTION;
            return category;
         default:
            status = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error");
            throw new SdkDetailedException(status, "Error getting security category");
         }
      } catch (SdkDetailedException e) {
         SdkStatus status = SdkStatusFactory.create(SdkError.GENERAL_ERROR, e);
         throw new SdkException(status);
      }
      finally {
         this.endCall();
      }
   }

   /**
    * Requires a started and registered SDK; the count returned is whatever core.getVersionCode()
    * yields.
    */
   @Override
   public int getNumberOfLcMessagesToBackend() throws SdkException {
      try {
         this.beginCall();
         this.ensureStarted();
         this.ensureRegistered();
         return this.core.getVersionCode();
      } catch (SdkDetailedException e) {
         SdkStatus status = SdkStatusFactory.create(SdkError.GENERAL_ERROR, e);
         throw new SdkException(status);
      }
      finally {
         this.endCall();
      }
   }

   /**
    * No started check: returns core.getSerialNumber() directly and declares no exception.
    */
   @Override
   public String getVersion() {
      return this.core.getSerialNumber();
   }

   @Override
   public void handlePushMessage(Object remoteMessage) throws SdkException {
      try {
         this.beginCall();
         this.ensureStarted();
         // The started check runs before the null check. On a stopped SDK a null message still
         // throws; on a started one it is silently ignored.
         if (remoteMessage == null) {
            return;
         }
         String collapseKey;
         try {
            // Looked up by reflection, so this class needs no Firebase type at compile time. If
            // the class is absent, the object is not a RemoteMessage or the call fails, the
            // message is ignored without error.
            Method getCollapseKeyMethod = Class.forName("com.google.firebase.messaging.RemoteMessage").getDeclaredMethod("getCollapseKey");
            collapseKey = (String)getCollapseKeyMethod.invoke(remoteMessage);
         } catch (Exception e) {
            return;
         }

         if (collapseKey == null) {
            return;
         }

         // Only a collapse key of exactly synchDevice triggers work; any other key, or none, is
         // ignored.
         if (!collapseKey.equals("synchDevice")) {
            return;
         }

         // synchronizeWithBackend reports its own failures to listeners rather than throwing, so a
         // failed sync does not surface from this method.
         this.synchronizeWithBackend();
      } catch (SdkDetailedException e) {
         SdkStatus status = SdkStatusFactory.create(SdkError.GENERAL_ERROR, e);
         throw new SdkException(status);
      }
      finally {
         this.endCall();
      }

   }

   /**
    * Registration without a push token. EMAIL and SMS map directly and every other value becomes
    * ConfirmationMethod.NONE. A null method makes the switch throw NullPointerException, which is
    * not caught here.
    */
   @Override
   public void initiateRegistrationWithBackend(String organizationName, LcConfirmationMethod lcConfirmationMethod) {
      try {
         this.beginCall();
         this.ensureStarted();
         ConfirmationMethod verificationType;
         switch(lcConfirmationMethod) {
         case EMAIL:
            verificationType = ConfirmationMethod.EMAIL;
            break;
         case SMS:
            verificationType = ConfirmationMethod.SMS;
            break;
         default:
            verificationType = ConfirmationMethod.NONE;
         }

         // No token is sent, so the provider is UNKNOWN and the core receives a null token.
         PushProvider pushProvider = PushProvider.UNKNOWN;
         this.core.registerDeviceWithBackend(organizationName, (String)null, pushProvider, verificationType);
      } catch (SdkDetailedException e) {
         // Errors are delivered through core.notifyInfoEventDone instead of being thrown.
         this.core.notifyInfoEventDone(e.getStatus());
      }
      finally {
         this.endCall();
      }

   }

   /**
    * Same flow as the other overload, plus a token that must be non-null and at most 4096 UTF-8
    * bytes, and a push type that must be FCM.
    */
   @Override
   public void initiateRegistrationWithBackend(String organizationName, LcConfirmationMethod lcConfirmationMethod, String pushToken, PushType pushType) {
      try {
         this.beginCall();
         this.ensureStarted();
         ConfirmationMethod verificationType;
         switch(lcConfirmationMethod) {
         case EMAIL:
            verificationType = ConfirmationMethod.EMAIL;
            break;
         case SMS:
            verificationType = ConfirmationMethod.SMS;
            break;
         default:
            verificationType = ConfirmationMethod.NONE;
         }

         // Token validation runs before the type mapping, so a bad token is reported even when the
         // type is also unsupported.
         this.validatePushToken(pushToken);
         PushProvider pushProvider;
         try {
            // The inner handler reports the status to core.notifyInfoEventDone and returns, the
            // same outcome the outer handler gives.
            pushProvider = this.toPushTokenType(pushType);
         } catch (SdkDetailedException e) {
            this.core.notifyInfoEventDone(e.getStatus());
            return;
         }

         this.core.registerDeviceWithBackend(organizationName, pushToken, pushProvider, verificationType);
      } catch (SdkDetailedException e) {
         this.core.notifyInfoEventDone(e.getStatus());
      }
      finally {
         this.endCall();
      }

   }

   /**
    * Returns core.isSyncing(); any Exception, not only SdkDetailedException, is rewrapped as
    * GENERAL_ERROR.
    */
   @Override
   public boolean isCertificatePinningActive() throws com.telmerex.mobile.sdk.api.exception.SdkException {
      boolean certificatePinning;
      try {
         this.beginCall();
         this.ensureStarted();
         certificatePinning = this.core.isSyncing();
         return certificatePinning;
      } catch (Exception e) {
         SdkStatus status = SdkStatusFactory.create(SdkError.GENERAL_ERROR, e);
         throw new SdkException(status);
      }
      finally {
         this.endCall();
      }
   }

   /**
    * Returns core.isInitialized() once the started check passes.
    */
   @Override
   public boolean isLcProjectAddressingModeActive() throws com.telmerex.mobile.sdk.api.exception.SdkException {
      boolean lcProjectAddressingMode;
      try {
         this.beginCall();
         this.ensureStarted();
         lcProjectAddressingMode = this.core.isInitialized();
         return lcProjectAddressingMode;
      } catch (SdkDetailedException e) {
         SdkStatus status = SdkStatusFactory.create(SdkError.GENERAL_ERROR, e);
         throw new SdkException(status);
      }
      finally {
         this.endCall();
      }
   }

   /**
    * The default mode is mapped before the file is resolved, so an unknown mode is reported ahead
    * of a file problem. The answer comes from core.canWriteFile.
    */
   @Override
   public boolean isNeonFileDefaultActive(NeonFile neonFile, NeonFileDefaultMode neonFileDefaultMode) throws com.telmerex.mobile.sdk.api.exception.SdkException {
      try {
         this.beginCall();
         this.ensureStarted();
         DefaultMode fileDefaultMode = this.toFileDefaultScope(neonFileDefaultMode);
         SdkFile neonFileHandle = this.toNeonFileHandle(neonFile);
         boolean isFileAvailable = this.core.canWriteFile(neonFileHandle, fileDefaultMode);
         return isFileAvailable;
      } catch (SdkDetailedException e) {
         SdkStatus status = SdkStatusFactory.create(SdkError.GENERAL_ERROR, e);
         throw new SdkException(status);
      }
      finally {
         this.endCall();
      }
   }

   /**
    * Reads the same core.isRunning() flag that ensureRegistered tests.
    */
   @Override
   public boolean isRegisteredToBackend() throws com.telmerex.mobile.sdk.api.exception.SdkException {
      boolean registered;
      try {
         this.beginCall();
         this.ensureStarted();
         registered = this.core.isRunning();
         return registered;
      } catch (SdkDetailedException e) {
         SdkStatus status = SdkStatusFactory.create(SdkError.GENERAL_ERROR, e);
         throw new SdkException(status);
      }
      finally {
         this.endCall();
      }
   }

   /**
    * Converts the interface first, so an unsupported one throws WRONG_PARAMETER; otherwise returns
    * core.isReaderReady for that transport.
    */
   @Override
   public boolean isRfInterfaceActive(RfInterface rfType) throws com.telmerex.mobile.sdk.api.exception.SdkException {
      boolean active;
      try {
         this.beginCall();
         this.ensureStarted();
         TransportType type = this.toRfInterfaceType(rfType);
         active = this.core.isReaderReady(type);
         return active;
      } catch (SdkDetailedException e) {
         SdkStatus status = SdkStatusFactory.create(SdkError.GENERAL_ERROR, e);
         throw new SdkException(status);
      }
      finally {
         this.endCall();
      }
   }

   /**
    * Refreshes core state before asking core.isReaderConnected, the same sequence
    * ensureInterfaceEnabled uses.
    */
   @Override
   public boolean isRfInterfaceHardwareEnabled(RfInterface rfInterface) throws com.telmerex.mobile.sdk.api.exception.SdkException {
      boolean isEnabled;
      try {
         this.beginCall();
         this.ensureStarted();
         TransportType transportByType = this.toRfInterfaceType(rfInterface);
         this.refreshCoreState();
         isEnabled = this.core.isReaderConnected(transportByType);
         return isEnabled;
      } catch (SdkDetailedException e) {
         SdkStatus status = SdkStatusFactory.create(SdkError.GENERAL_ERROR, e);
         throw new SdkException(status);
      }
      finally {
         this.endCall();
      }
   }

   @Override
   public boolean isRfInterfaceHardwareSupported(RfInterface rfInterface) throws com.telmerex.mobile.sdk.api.exception.SdkException {
      try {
         this.beginCall();
         this.ensureStarted();
         // This conversion rejects interfaces outside the three supported ones with
         // WRONG_PARAMETER before any hardware query.
         TransportType transportByType = this.toRfInterfaceType(rfInterface);
         this.refreshCoreState();
         RfInterfaces rfInterfaces = this.core.getCardInfo();

         boolean supported;
         // Each supported interface reads its own flag from the RfInterfaces returned by
         // core.getCardInfo.
         switch(rfInterface) {
         case BLE_PERIPHERAL:
            supported = rfInterfaces.getBlePeripheral();
            return supported;
         case BLE_CENTRAL:
            supported = rfInterfaces.getBleCentral();
            return supported;
         case NFC_HCE:
            supported = rfInterfaces.getHceHardware();
            return supported;
         default:
            return false;
         }
      } catch (SdkDetailedException e) {
         SdkStatus status = SdkStatusFactory.create(SdkError.GENERAL_ERROR, e);
         throw new SdkException(status);
      }
      finally {
         this.endCall();
      }
   }

   /**
    * Skips ensureStarted and returns core.isBackendAvailable(), the very value that check tests.
    * Any Exception is rewrapped as GENERAL_ERROR.
    */
   @Override
   public boolean isStarted() throws com.telmerex.mobile.sdk.api.exception.SdkException {
      boolean started;
      try {
         this.beginCall();
         started = this.core.isBackendAvailable();
         return started;
      } catch (Exception e) {
         SdkStatus status = SdkStatusFactory.create(SdkError.GENERAL_ERROR, e);
         throw new SdkException(status);
      }
      finally {
         this.endCall();
      }
   }

   /**
    * A null listener is rejected with WRONG_PARAMETER. Registration performs no started check, so
    * listeners can be added before start; the other registerFor methods below follow the same rule
    * with their own core method.
    */
   @Override
   public void registerForBackendEvents(BackendEventListener listener) throws com.telmerex.mobile.sdk.api.exception.SdkException {
      try {
         this.beginCall();
         this.requireListener(listener);
         this.core.addBackendListener(listener);
      } catch (SdkDetailedException e) {
         SdkStatus status = SdkStatusFactory.create(SdkError.GENERAL_ERROR, e);
         throw new SdkException(status);
      }
      finally {
         this.endCall();
      }
   }

   @Override
   public void registerForLcMessageEvents(LcMessageEventListener listener) throws com.telmerex.mobile.sdk.api.exception.SdkException {
      try {
         this.beginCall();
         this.requireListener(listener);
         this.core.addLcMessageListener(listener);
      } catch (SdkDetailedException e) {
         SdkStatus status = SdkStatusFactory.create(SdkError.GENERAL_ERROR, e);
         throw new SdkException(status);
      }
      finally {
         this.endCall();
      }
   }

   @Override
   public void registerForNeonFileEvents(NeonFileEventListener listener) throws SdkException {
      try {
         this.beginCall();
         this.requireListener(listener);
         this.core.addNeonFileListener(listener);
      } catch (SdkDetailedException e) {
         SdkStatus status = SdkStatusFactory.create(SdkError.GENERAL_ERROR, e);
         throw new SdkException(status);
      }
      finally {
         this.endCall();
      }
   }

   @Override
   public void registerForReaderEvents(ReaderEventListener listener) throws SdkException {
      try {
         this.beginCall();
         this.requireListener(listener);
         this.core.addReaderListener(listener);
      } catch (SdkDetailedException e) {
         SdkStatus status = SdkStatusFactory.create(SdkError.GENERAL_ERROR, e);
         throw new SdkException(status);
      }
      finally {
         this.endCall();
      }
   }

   @Override
   public void registerForSdkEvents(SdkEventListener listener) throws SdkException {
      try {
         this.beginCall();
         this.requireListener(listener);
         this.core.addSdkListener(listener);
      } catch (SdkDetailedException e) {
         SdkStatus status = SdkStatusFactory.create(SdkError.GENERAL_ERROR, e);
         throw new SdkException(status);
      }
      finally {
         this.endCall();
      }
   }

   /**
    * Like registerWithBackend, passes the code to core.logError and reports failures through
    * core.notifyEvent instead of throwing.
    */
   @Override
   public void registerWithBackendRegistrationCode(String registrationCode) {
      try {
         this.beginCall();
         this.ensureStarted();
         this.core.logError(registrationCode);
      } catch (SdkDetailedException e) {
         SdkStatus2 error = e.getStatus();
         this.core.notifyEvent(error);
      }
      finally {
         this.endCall();
      }
   }

   /**
    * A file that cannot be resolved is reported through core.notifyInfo as a plain GENERAL_ERROR
    * status without the underlying cause; other failures pass their own status.
    */
   @Override
   public void requestAddNeonFile(NeonFile neonFile) {
      try {
         this.beginCall();
         this.ensureStarted();
         SdkFile neonFileHandle;
         try {
            neonFileHandle = this.toNeonFileHandle(neonFile);
         } catch (SdkException e) {
            SdkStatus2 status = ErrorFactory.create(ErrorCode.GENERAL_ERROR);
            this.core.notifyInfo(status);
            return;
         }

         this.core.addFile(neonFileHandle);
      } catch (SdkDetailedException e) {
         this.core.notifyInfo(e.getStatus());
      }
      finally {
         this.endCall();
      }

   }

   @Override
   public void requestAddNeonFile(NeonFile neonFile, List params) {
      try {
         this.beginCall();
         this.ensureStarted();
         SdkFile fileHandle;
         try {
            fileHandle = this.toNeonFileHandle(neonFile);
         } catch (SdkException e) {
            SdkStatus2 status = ErrorFactory.create(ErrorCode.GENERAL_ERROR);
            this.core.notifyInfo(status);
            return;
         }

         // A null list reaches the core as null. Otherwise each NeonFileParameter is copied into a
         // FileParameterPair in order: two parameters give a two-element list, and an element of
         // another type throws ClassCastException.
         List parametersTmp = null;
         if (params != null) {
            parametersTmp = new ArrayList(params.size());
            Iterator iterator = params.iterator();

            while(iterator.hasNext()) {
               NeonFileParameter param = (NeonFileParameter)iterator.next();
               parametersTmp.add(new FileParameterPair(param.getKey(), param.getValue()));
            }
         }

         this.core.addFile(fileHandle, parametersTmp);
      } catch (SdkDetailedException e) {
         this.core.notifyInfo(e.getStatus());
      }
      finally {
         this.endCall();
      }

   }

   /**
    * Same flow as requestAddNeonFile, but the core call is removeFile and failures go to
    * core.notifyInfoEvent.
    */
   @Override
   public void requestRemoveNeonFile(NeonFile neonFile) {
      try {
         this.beginCall();
         this.ensureStarted();
         SdkFile neonFileHandle;
         try {
            neonFileHandle = this.toNeonFileHandle(neonFile);
         } catch (SdkException e) {
            SdkStatus2 status = ErrorFactory.create(ErrorCode.GENERAL_ERROR);
            this.core.notifyInfoEvent(status);
            return;
         }

         this.core.removeFile(neonFileHandle);
      } catch (SdkDetailedException e) {
         this.core.notifyInfoEvent(e.getStatus());
      }
      finally {
         this.endCall();
      }

   }

   /**
    * Requires a started and registered SDK. The payload is cloned before validation and storage,
    * so later writes by the caller to its array do not reach the stored message.
    */
   @Override
   public void sendLcMessageToBackendMobileApp(byte[] payload) throws SdkException {
      try {
         this.beginCall();
         this.ensureStarted();
         this.ensureRegistered();
         byte[] payloadCopy;
         SdkStatus2 status2;
         SdkStatus status;
         if (payload == null) {
            status2 = ErrorFactory.create(ErrorCode.WRONG_PARAMETER, "LC message must not be null");
            status = SdkStatusFactory.create(SdkError.LC_MESSAGE_TO_BACKEND_FAILED, status2);
            throw new SdkException(status);
         }

         payloadCopy = (byte[])payload.clone();
         if (!this.isValidLcMessage(payloadCopy)) {
            status2 = ErrorFactory.create(ErrorCode.WRONG_PARAMETER, "LC message must not be greater than 32768 bytes");
            status = SdkStatusFactory.create(SdkError.LC_MESSAGE_TO_BACKEND_FAILED, status2);
            throw new SdkException(status);
         }

         // Mobile-app messages are stored for Endpoint.LCMOB with no file name.
         this.core.storeMobileLcMessage(payloadCopy, Endpoint.LCMOB, (FileName)null);
      } catch (SdkDetailedException e) {
         SdkStatus status = SdkStatusFactory.create(SdkError.LC_MESSAGE_TO_BACKEND_FAILED, e);
         throw new SdkException(status);
      }
      finally {
         this.endCall();
      }

   }

   /**
    * Same payload rules as the mobile-app variant, and the NeonFile must resolve to a handle with
    * a file id. A file known only by definition name resolves through findNeonFile and is stored
    * only if that handle has a file id; otherwise it fails with File in wrong state.
    */
   @Override
   public void sendLcMessageToBackendProject(byte[] payload, NeonFile neonFile) throws SdkException {
      try {
         this.beginCall();
         this.ensureStarted();
         this.ensureRegistered();
         SdkStatus2 status2;
         SdkStatus status;
         if (payload == null) {
            status2 = ErrorFactory.create(ErrorCode.WRONG_PARAMETER, "LC message must not be null");
            status = SdkStatusFactory.create(SdkError.LC_MESSAGE_TO_BACKEND_FAILED, status2);
            throw new SdkException(status);
         }

         byte[] payloadCopy = (byte[])payload.clone();
         if (!this.isValidLcMessage(payloadCopy)) {
            status2 = ErrorFactory.create(ErrorCode.WRONG_PARAMETER, "LC message must not be greater than 32768 bytes");
            status = SdkStatusFactory.create(SdkError.LC_MESSAGE_TO_BACKEND_FAILED, status2);
            throw new SdkException(status);
         }

         SdkFile neonFileHandle = this.toNeonFileHandle(neonFile);
         if (neonFileHandle.hasFileId()) {
            // Project messages are stored for Endpoint.LCPROJ, addressed by the handle's file id.
            this.core.storeMobileLcMessage(payloadCopy, Endpoint.LCPROJ, neonFileHandle.getFileId());
            return;
         }

         status2 = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "File in wrong state");
         status = SdkStatusFactory.create(SdkError.LC_MESSAGE_TO_BACKEND_FAILED, status2);
         throw new SdkException(status);
      } catch (SdkDetailedException e) {
         SdkStatus status = SdkStatusFactory.create(SdkError.LC_MESSAGE_TO_BACKEND_FAILED, e);
         throw new SdkException(status);
      }
      finally {
         this.endCall();
      }

   }

   /**
    * Checks run in order: started, registered, message mode, null payload, the 200-byte limit,
    * then the RF interface. The first failing check decides the error, and each error carries
    * LC_MESSAGE_SEND_FAILED.
    */
   @Override
   public void sendLcMessageToReader(byte[] payload, LcMessageMode messageMode, RfInterface rfInterface) throws SdkException {
      try {
         this.beginCall();
         this.ensureStarted();
         this.ensureRegistered();
         ApduRequest requestMode;
         SdkStatus2 status2;
         SdkStatus status;
         switch(messageMode) {
         case PLAIN:
            requestMode = ApduRequest.PLAIN;
            break;
         case ENCRYPTED_MACED_FILE_KEYS:
            requestMode = ApduRequest.ENCRYPTED_MACED_FILE_KEYS;
            break;
         default:
            status2 = ErrorFactory.create(ErrorCode.WRONG_PARAMETER, "LC message mode is not supported");
            status = SdkStatusFactory.create(SdkError.LC_MESSAGE_SEND_FAILED, status2);
            throw new SdkException(status);
         }

         if (payload == null) {
            status2 = ErrorFactory.create(ErrorCode.WRONG_PARAMETER, "LC message must not be null");
            status = SdkStatusFactory.create(SdkError.LC_MESSAGE_SEND_FAILED, status2);
            throw new SdkException(status);
         }

         byte[] payloadCopy = (byte[])payload.clone();
         if (!this.isValidShortPayload(payloadCopy)) {
            status2 = ErrorFactory.create(ErrorCode.WRONG_PARAMETER, "LC message can not be longer than 200 bytes");
            status = SdkStatusFactory.create(SdkError.LC_MESSAGE_SEND_FAILED, status2);
            throw new SdkException(status);
         }

         // Converted last, so an unsupported interface is reported only once the payload is valid.
         TransportType transportType = this.toRfInterfaceType(rfInterface);
         this.core.sendApduToReader(payloadCopy, requestMode, transportType);
      } catch (SdkDetailedException e) {
         SdkStatus status = SdkStatusFactory.create(SdkError.LC_MESSAGE_SEND_FAILED, e);
         throw new SdkException(status);
      }
      finally {
         this.endCall();
      }
   }


   /**
    * Unlike sendLcMessageToReader, requires only a started SDK, not registration. The password is
    * cloned and must be non-null and at most 200 bytes; failures carry PASSWORD_SEND_FAILED.
    */
   @Override
   public void sendPasswordToReader(byte[] payload, RfInterface rfInterface) throws com.telmerex.mobile.sdk.api.exception.SdkException {
      try {
         this.beginCall();
         this.ensureStarted();
         SdkStatus status;
         if (payload == null) {
            SdkStatus2 status2 = ErrorFactory.create(ErrorCode.WRONG_PARAMETER, "password must not be null");
            status = SdkStatusFactory.create(SdkError.PASSWORD_SEND_FAILED, status2);
            throw new SdkException(status);
         }

         byte[] passwordCopy = (byte[])payload.clone();
         if (!this.isValidShortPayload(passwordCopy)) {
            SdkStatus2 status3 = ErrorFactory.create(ErrorCode.WRONG_PARAMETER, "password can not be longer than 200 bytes");
            SdkStatus status4 = SdkStatusFactory.create(SdkError.PASSWORD_SEND_FAILED, status3);
            throw new SdkException(status4);
         }

         TransportType transportType = this.toRfInterfaceType(rfInterface);
         // Sent as raw bytes through core.sendCommandBytes on the chosen transport.
         this.core.sendCommandBytes(passwordCopy, transportType);
      } catch (SdkDetailedException e) {
         SdkStatus status5 = SdkStatusFactory.create(SdkError.PASSWORD_SEND_FAILED, e);
         throw new SdkException(status5);
      }
      finally {
         this.endCall();
      }

   }

   /**
    * true calls core.stopSync() and false calls core.disconnect(); isCertificatePinningActive
    * reads core.isSyncing().
    */
   @Override
   public void setCertificatePinningActive(boolean active) throws com.telmerex.mobile.sdk.api.exception.SdkException {
      try {
         this.beginCall();
         this.ensureStarted();
         if (active) {
            this.core.stopSync();
         } else {
            this.core.disconnect();
         }
      } catch (SdkDetailedException e) {
         SdkStatus status = SdkStatusFactory.create(SdkError.GENERAL_ERROR, e);
         throw new SdkException(status);
      }
      finally {
         this.endCall();
      }
   }

   /**
    * Passes the flag to core.setInterfacesEnabled; the matching query reads core.isInitialized().
    */
   @Override
   public void setLcProjectAddressingModeActive(boolean active) throws com.telmerex.mobile.sdk.api.exception.SdkException {
      try {
         this.beginCall();
         this.ensureStarted();
         this.core.setInterfacesEnabled(active);
      } catch (SdkDetailedException e) {
         SdkStatus status = SdkStatusFactory.create(SdkError.GENERAL_ERROR, e);
         throw new SdkException(status);
      }
      finally {
         this.endCall();
      }

   }

   @Override
   public void setNeonFileActive(NeonFile neonFile, boolean active) throws SdkException {
      // Held for the whole call, core operations included, so this method and setRfInterfaceActive
      // run one at a time.
      synchronized(this.listenerLock) {
         try {
            this.beginCall();
            this.ensureStarted();
            SdkFile neonFileHandle = this.toNeonFileHandle(neonFile);
            // true calls core.deactivateFile and false calls core.undeployFile with false as its
            // second argument. The NeonFile's activated flag is set only after the core call
            // returns, and the cast requires a NeonFileImpl.
            if (active) {
               this.core.deactivateFile(neonFileHandle);
            } else {
               this.core.undeployFile(neonFileHandle, false);
            }

            ((NeonFileImpl)neonFile).setActivated(active);
         } catch (SdkDetailedException e) {
            SdkStatus status = SdkStatusFactory.create(SdkError.SET_NEON_FILE_ACTIVE_FAILED, e);
            throw new SdkException(status);
         }
         finally {
            this.endCall();
         }
      }
   }

   /**
    * Maps the mode, resolves the file and writes the value through core.writeFile;
    * isNeonFileDefaultActive reads it back through core.canWriteFile.
    */
   @Override
   public void setNeonFileDefaultActive(NeonFile neonFile, NeonFileDefaultMode defaultMode, boolean value) throws com.telmerex.mobile.sdk.api.exception.SdkException {
      try {
         this.beginCall();
         this.ensureStarted();
         DefaultMode fileDefaultMode = this.toFileDefaultScope(defaultMode);
         SdkFile neonFileHandle = this.toNeonFileHandle(neonFile);
         this.core.writeFile(neonFileHandle, fileDefaultMode, value);
      } catch (SdkDetailedException e) {
         SdkStatus status = SdkStatusFactory.create(SdkError.GENERAL_ERROR, e);
         throw new SdkException(status);
      }
      finally {
         this.endCall();
      }

   }

   /**
    * Requires a started and registered SDK, then the same token and type rules as registration:
    * non-null, at most 4096 UTF-8 bytes, FCM only. The pair is stored through
    * core.setFileSubFiles.
    */
   @Override
   public void setPushToken(String token, PushType type) throws com.telmerex.mobile.sdk.api.exception.SdkException {
      try {
         this.beginCall();
         this.ensureStarted();
         this.ensureRegistered();
         this.validatePushToken(token);
         PushProvider pushTokenType = this.toPushTokenType(type);
         this.core.setFileSubFiles(token, pushTokenType);
      } catch (SdkDetailedException e) {
         SdkStatus status = SdkStatusFactory.create(SdkError.GENERAL_ERROR, e);
         throw new SdkException(status);
      }
      finally {
         this.endCall();
      }
   }

   @Override
   public void setRfInterfaceActive(RfInterface rfInterface, boolean active) throws SdkException {
      // Shares listenerLock with setNeonFileActive.
      synchronized(this.listenerLock) {
         try {
            this.beginCall();
            this.ensureStarted();
            this.ensureRegistered();
            TransportType transportType = this.toRfInterfaceType(rfInterface);
            // Both directions need the interface hardware-enabled. Activating then calls
            // core.activateInterface; deactivating also requires the interface to be active and
            // then calls core.connectReader.
            this.ensureInterfaceEnabled(transportType);
            if (active) {
               this.core.activateInterface(transportType);
            } else {
               this.ensureInterfaceActive(transportType);
               this.core.connectReader(transportType);
            }
         } catch (SdkDetailedException e) {
            SdkStatus status = SdkStatusFactory.create(SdkError.SET_RF_INTERFACE_ACTIVE_FAILED, e);
            throw new SdkException(status);
         }
         finally {
            this.endCall();
         }
      }
   }

   /**
    * Performs no started check and hands the four values to core.registerDevice. A
    * NullPointerException from that path is rewrapped as GENERAL_ERROR, like an
    * SdkDetailedException.
    */
   @Override
   public void start(long organizationId, String applicationId, String region, String organizationName) throws SdkException {
      try {
         this.beginCall();
         this.core.registerDevice(organizationId, applicationId, region, organizationName);
      } catch (NullPointerException | SdkDetailedException e) {
         SdkStatus status = SdkStatusFactory.create(SdkError.GENERAL_ERROR, e);
         throw new SdkException(status);
      }
      finally {
         this.endCall();
      }

   }

   /**
    * Failures go to core.notifyListenersError instead of being thrown; handlePushMessage depends
    * on this when it triggers a sync.
    */
   @Override
   public void synchronizeWithBackend() {
      try {
         this.beginCall();
         this.ensureStarted();
         this.ensureRegistered();
         this.core.synchronizeWithBackend();
      } catch (SdkDetailedException e) {
         SdkStatus2 error = e.getStatus();
         this.core.notifyListenersError(error);
      }
      finally {
         this.endCall();
      }
   }

   /**
    * A null listener is ignored, a non-null one is passed to core.addBaseListener, and any
    * SdkDetailedException is swallowed without a report.
    */
   @Override
   public void unregisterAnyEvents(BaseEventListener baseListener) {
      try {
         this.beginCall();
         if (baseListener != null) {
            this.core.addBaseListener(baseListener);
         }
      } catch (SdkDetailedException e) {
      } finally {
         this.endCall();
      }
   }

   /**
    * Null is ignored and core errors are swallowed; the other unregisterFor methods below follow
    * the same pattern with their own core method.
    */
   @Override
   public void unregisterForBackendEvents(BackendEventListener listener) {
      try {
         this.beginCall();
         if (listener != null) {
            this.core.removeBackendListener(listener);
         }
      } catch (SdkDetailedException e) {
      }
      finally {
         this.endCall();
      }
   }

   @Override
   public void unregisterForLcMessageEvents(LcMessageEventListener listener) {
      try {
         this.beginCall();
         if (listener != null) {
            this.core.removeLcMessageListener(listener);
         }
      } catch (SdkDetailedException e) {
      } finally {
         this.endCall();
      }
   }

   @Override
   public void unregisterForNeonFileEvents(NeonFileEventListener listener) {
      try {
         this.beginCall();
         if (listener != null) {
            this.core.removeNeonFileListener(listener);
         }
      } catch (SdkDetailedException e) {
      }
      finally {
         this.endCall();
      }

   }

   @Override
   public void unregisterForReaderEvents(ReaderEventListener listener) {
      try {
         this.beginCall();
         if (listener != null) {
            this.core.removeReaderListener(listener);
         }
      } catch (SdkDetailedException e) {
      } finally {
         this.endCall();
      }
   }

   @Override
   public void unregisterForSdkEvents(SdkEventListener listener) {
      try {
         this.beginCall();
         if (listener != null) {
            this.core.removeSdkListener(listener);
         }
      } catch (SdkDetailedException e) {
      } finally {
         this.endCall();
      }
   }

   /**
    * Calls core.shutdown after the started check; failures go to core.notifyBackendEvent instead
    * of being thrown.
    */
   @Override
   public void unregisterWithBackend() {
      try {
         this.beginCall();
         this.ensureStarted();
         this.core.shutdown();
      } catch (SdkDetailedException e) {
         SdkStatus2 status = e.getStatus();
         this.core.notifyBackendEvent(status);
      } finally {
         this.endCall();
      }
   }
}
