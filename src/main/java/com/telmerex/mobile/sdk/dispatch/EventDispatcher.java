/*
 * Delivers SDK events to application listeners. It keeps five separate listener lists and converts
 * internal core types such as SdkStatus2, SdkFile, SubFile, ReaderReport, TransportType,
 * ApduRequest, AddressingKind and InterfaceState into the public API types. It then submits one
 * task per listener to a shared cached thread pool. Most dispatch methods return as soon as the
 * tasks are queued, so listeners run on pool threads in no guaranteed order; the two connect
 * dispatches instead wait for each listener in turn. Every dispatch does nothing while its list is
 * empty. The neon file read and write dispatches also ask the core for its current files and skip
 * the event when the given file is not among them.
 */
package com.telmerex.mobile.sdk.dispatch;

import com.telmerex.mobile.sdk.api.listener.BackendEventListener;
import com.telmerex.mobile.sdk.api.listener.BaseEventListener;
import com.telmerex.mobile.sdk.api.listener.LcMessageEventListener;
import com.telmerex.mobile.sdk.api.listener.NeonFileEventListener;
import com.telmerex.mobile.sdk.api.listener.ReaderEventListener;
import com.telmerex.mobile.sdk.api.listener.SdkEventListener;
import com.telmerex.mobile.sdk.api.types.AddressingMode;
import com.telmerex.mobile.sdk.api.types.LcMessageMode;
import com.telmerex.mobile.sdk.api.types.NeonFile;
import com.telmerex.mobile.sdk.api.types.NeonSubFile;
import com.telmerex.mobile.sdk.api.types.ReaderFoundReport;
import com.telmerex.mobile.sdk.api.types.RfInterface;
import com.telmerex.mobile.sdk.api.types.RfInterfaceState;
import com.telmerex.mobile.sdk.api.types.SdkError;
import com.telmerex.mobile.sdk.api.types.SdkStatus;
import com.telmerex.mobile.sdk.neonfile.NeonFileConverter;
import com.telmerex.mobile.sdk.convert.ReaderFoundReportConverter;
import com.telmerex.mobile.sdk.neonfile.SdkStatusFactory;
import com.telmerex.mobile.sdk.core.SdkCore;
import com.telmerex.mobile.sdk.types.AddressingKind;
import com.telmerex.mobile.sdk.types.ApduRequest;
import com.telmerex.mobile.sdk.types.InterfaceState;
import com.telmerex.mobile.sdk.types.TransportType;
import com.telmerex.mobile.sdk.model2.SdkStatus2;
import com.telmerex.mobile.sdk.model2.ReaderReport;
import com.telmerex.mobile.sdk.file.SdkFile;
import com.telmerex.mobile.sdk.file.SubFile;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds all listener registrations and the executor for one SDK core; every dispatch and
 * registration method works on these shared lists directly, with no locking in this class.
 */
public class EventDispatcher {


    /**
     * Used only by the neon file read and write dispatches, which fetch the core's current file
     * list on every event to find the file they report.
     */
    private SdkCore sdkCore;
    /**
     * Each list keeps insertion order, which is also the order in which tasks are submitted; the
     * add methods keep out null and entries that are equal to one already present, and cap the
     * size at 51.
     */
    private LinkedList<NeonFileEventListener> neonFileListeners;
    private LinkedList<ReaderEventListener> readerListeners;
    private LinkedList<LcMessageEventListener> lcMessageListeners;
    private LinkedList<SdkEventListener> sdkListeners;
    private LinkedList<BackendEventListener> backendListeners;
    /**
     * A cached pool starts a new thread whenever no idle one is free, so a burst of events with
     * many listeners can briefly create many threads; nothing in this class shuts it down.
     */
    private ExecutorService executor;


    /**
     * Creates a new EventDispatcher.
     * @param sdk sdk core providing the neon files
     */


    public EventDispatcher(final SdkCore sdk) {
        // The core is only stored here; if it is null, the neon file read and write dispatches
        // fail inside their try blocks and deliver nothing.
        this.sdkCore = sdk;
        this.neonFileListeners = new LinkedList<>();
        this.readerListeners = new LinkedList<>();
        this.lcMessageListeners = new LinkedList<>();
        this.sdkListeners = new LinkedList<>();
        this.backendListeners = new LinkedList<>();
        // One executor serves all five listener kinds, so tasks for different event types share
        // the same threads.
        this.executor = Executors.newCachedThreadPool();
    }


    /**
     * Removes a NeonFileEventListener
     * @param neonFileEventListener NeonFileEventListener to remove
     */


    public void removeNeonFileEventListener(NeonFileEventListener neonFileEventListener) {
        // A null argument is ignored rather than searched for.
        if(neonFileEventListener != null) {
            // LinkedList.remove(Object) drops only the first equal entry; because the add method
            // refuses duplicates, that is the only one.
            if(this.neonFileListeners.contains(neonFileEventListener))
                this.neonFileListeners.remove(neonFileEventListener);
        }
    }


    /**
     * Adds a NeonFileEventListener to get notified about reader written neon (sub)files
     * @param neonFileEventListener NeonFileEventListener to get notified
     */


    public void addNeonFileEventListener(NeonFileEventListener neonFileEventListener) {
        // A null listener is silently ignored, so no list ever holds null.
        if(neonFileEventListener != null) {
            // Equality is decided by the listener's equals; re-adding a registered listener does
            // nothing and does not move it to the tail, so its place in the eviction order stays
            // the same.
            if(!this.neonFileListeners.contains(neonFileEventListener)) {


                // keep at most 51 listeners, dropping the oldest
                if(this.neonFileListeners.size() > 50) {
                    // remove() with no argument takes the head, which is the earliest surviving
                    // registration; that listener stops receiving events without being told.
                    this.neonFileListeners.remove();
                }
                this.neonFileListeners.add(neonFileEventListener);
            }
        }
    }


    /**
     * The status is built before the try block, so a null sdkOperationStatus throws its
     * NullPointerException to the caller instead of being absorbed.
     */
    public void dispatchRequestAddNeonFileDone(final SdkStatus2 sdkOperationStatus) {
        if(!this.neonFileListeners.isEmpty()){
            // Example: when isOk() returns true, listeners get SdkError.OK; when it returns false,
            // they get REQUEST_ADD_NEON_FILE_FAILED. Either way the original core status goes to
            // the factory along with the code.
            final SdkStatus status = SdkStatusFactory.create(sdkOperationStatus.isOk() ? SdkError.OK : SdkError.REQUEST_ADD_NEON_FILE_FAILED, sdkOperationStatus);
            try {
                // A single SdkStatus instance is shared by every listener task.
                for (final NeonFileEventListener listener : this.neonFileListeners) {
                    // The raw Callable is used only to run the listener on a pool thread; the null
                    // it returns carries no result.
                    Callable task = new Callable() {
                        @Override
                        public Void call() {
                            if (listener != null) {
                                listener.backendRequestAddNeonFileDoneEvent(status);
                            }
                            return null;
                        }
                    };
                    // The returned Future is dropped. An exception thrown by the listener is kept
                    // inside that Future and is not reported anywhere, and the next listener's
                    // task is submitted without waiting.
                    this.executor.submit(task);
                }
            }
            catch (Exception ex) {}
        }
    }


    /**
     * Same pattern as the add-done dispatch; a failed core status maps to
     * REQUEST_REMOVE_NEON_FILE_FAILED.
     */
    public void dispatchRequestRemoveNeonFileDone(final SdkStatus2 sdkOperationStatus) {
        if(!this.neonFileListeners.isEmpty()){
            final SdkStatus status = SdkStatusFactory.create(sdkOperationStatus.isOk() ? SdkError.OK : SdkError.REQUEST_REMOVE_NEON_FILE_FAILED, sdkOperationStatus);
            try {
                for (final NeonFileEventListener listener : this.neonFileListeners) {
                    Callable task = new Callable() {
                        @Override
                        public Void call() {
                            if (listener != null) {
                                listener.backendRequestRemoveNeonFileDoneEvent(status);
                            }
                            return null;
                        }
                    };
                    this.executor.submit(task);
                }
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Although it concerns files, this event goes to backend listeners, with
     * SYNCHRONIZE_WITH_BACKEND_FAILED as the failure code.
     */
    public void dispatchSynchronizeDone(final SdkStatus2 sdkOperationStatus) {
        if(!this.backendListeners.isEmpty()){
            final SdkStatus status = SdkStatusFactory.create(sdkOperationStatus.isOk() ? SdkError.OK : SdkError.SYNCHRONIZE_WITH_BACKEND_FAILED, sdkOperationStatus);
            try {
                for (final BackendEventListener listener : this.backendListeners) {
                    Callable task = new Callable() {
                        @Override
                        public Void call() {
                            if (listener != null) {
                                listener.backendSynchronizeDoneEvent(status);
                            }
                            return null;
                        }
                    };
                    this.executor.submit(task);
                }
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Goes to backend listeners; a failed core status maps to UNREGISTER_WITH_BACKEND_FAILED, and
     * a null status throws before the try block.
     */
    public void dispatchUnregistered(final SdkStatus2 sdkOperationStatus) {
        if(!this.backendListeners.isEmpty()){
            final SdkStatus status = SdkStatusFactory.create(sdkOperationStatus.isOk() ? SdkError.OK : SdkError.UNREGISTER_WITH_BACKEND_FAILED, sdkOperationStatus);
            try {
                for (final BackendEventListener listener : this.backendListeners) {
                    Callable task = new Callable() {
                        @Override
                        public Void call() {
                            if (listener != null) {
                                listener.backendUnregisteredEvent(status);
                            }
                            return null;
                        }
                    };
                    this.executor.submit(task);
                }
            }
            catch (Exception ex) {}
        }
    }


    /**
     * Removes a ReaderEventListener
     * @param readerEventListener ReaderEventListener to remove
     */


    public void removeReaderEventListener(ReaderEventListener readerEventListener) {
        // A null argument or an unregistered listener leaves the list unchanged.
        if(readerEventListener != null) {
            if(this.readerListeners.contains(readerEventListener))
                this.readerListeners.remove(readerEventListener);
        }
    }

    /**
     * Same contains-then-remove rule as the other single-list removals; nothing happens for null.
     */
    public void removeLcMessageEventListener(LcMessageEventListener lcMessageEventListener) {
        if(lcMessageEventListener != null) {
            if (this.lcMessageListeners.contains(lcMessageEventListener)) {
                this.lcMessageListeners.remove(lcMessageEventListener);
            }
        }
    }


    /**
     * Adds a ReaderEventListener to get notified about reader events
     * @param readerEventListener ReaderEventListener to get notified about  reader events
     */


    public void addReaderEventListener(ReaderEventListener readerEventListener) {
        // Null and already-registered listeners are ignored.
        if(readerEventListener != null) {
            if (!this.readerListeners.contains(readerEventListener)) {


                // Example: with 50 listeners the check fails and the new one becomes the 51st;
                // adding another then drops the head first, so the size stays at 51.
                if(this.readerListeners.size() > 50) {
                    this.readerListeners.remove();
                }
                // Appending to the tail makes the newest listener the last one notified and the
                // last one evicted.
                this.readerListeners.add(readerEventListener);
            }
        }
    }


    /**
     * Removes a SdkEventListener
     * @param sdkEventListener SdkEventListener to remove
     */


    public void removeSdkEventListener(SdkEventListener sdkEventListener) {
        // Ignores null and listeners that were never added.
        if(sdkEventListener != null) {
            if(this.sdkListeners.contains(sdkEventListener))
                this.sdkListeners.remove(sdkEventListener);
        }
    }


    /**
     * Removes a BackendEventListener
     * @param backendEventListener BackendEventListener to remove for backend events
     */


    public void removeBackendEventListener(BackendEventListener backendEventListener) {
        // Ignores null and listeners that were never added.
        if(backendEventListener != null) {
            if(this.backendListeners.contains(backendEventListener))
                this.backendListeners.remove(backendEventListener);
        }
    }


    /**
     * Dispatches neon file changed event
     * @param neonFile neon file
     */


    public void dispatchNeonFileChanged(final SdkFile neonFile) {
        // Unlike the read and write dispatches, this one converts the given file directly without
        // looking it up in the core's list.
        if(!this.neonFileListeners.isEmpty()){
            try {
                // Conversion runs once, inside the try, so a conversion failure delivers nothing;
                // the converted NeonFile is shared by every listener.
                final NeonFile nf = NeonFileConverter.toNeonFile(neonFile);
                for (final NeonFileEventListener listener : this.neonFileListeners) {
                    Callable task = new Callable() {
                        @Override
                        public Void call() {
                            if (listener != null) {
                                // Each listener gets the same converted object on its own pool
                                // thread.
                                listener.backendNeonFileChangedEvent(nf);
                            }
                            return null;
                        }
                    };
                    this.executor.submit(task);
                }
            }
            catch (Exception ex) {}
        }
    }


    /**
     * Adds a LcMessageEventListener to get notified about lc messages
     * @param lcMessageEventListener LcMessageEventListener to get notified about lc messages
     */


    public void addLcMessageEventListener(LcMessageEventListener lcMessageEventListener) {
        // Null and already-registered listeners are ignored; otherwise the 51-entry cap applies.
        if(lcMessageEventListener != null) {
            if (!this.lcMessageListeners.contains(lcMessageEventListener)) {


                // Same eviction as the other lists: at 51 entries the oldest is dropped before the
                // new one is appended.
                if(this.lcMessageListeners.size() > 50) {
                    this.lcMessageListeners.remove();
                }
                this.lcMessageListeners.add(lcMessageEventListener);
            }
        }
    }


    /**
     * Adds a SdkEventListener to get notified about sdk events
     * @param sdkEventListener SdkEventListener to get notified about sdk events
     */


    public void addSdkEventListener(SdkEventListener sdkEventListener) {
        // Null and duplicate listeners are ignored; the list is capped at 51 in the same way.
        if(sdkEventListener != null) {
            if (!this.sdkListeners.contains(sdkEventListener)) {


                // At 51 entries the head, the oldest SDK listener, is removed first.
                if(this.sdkListeners.size() > 50) {
                    this.sdkListeners.remove();
                }
                this.sdkListeners.add(sdkEventListener);
            }
        }
    }


    /**
     * Adds a BackendEventListener to get notified about backend events
     * @param backendEventListener BackendEventListener to get notified about backend events
     */


    public void addBackendEventListener(BackendEventListener backendEventListener) {
        // Null and duplicate listeners are ignored; the list is capped at 51 in the same way.
        if(backendEventListener != null) {
            if (!this.backendListeners.contains(backendEventListener)) {


                // At 51 entries the head, the oldest backend listener, is removed first.
                if(this.backendListeners.size() > 50) {
                    this.backendListeners.remove();
                }
                this.backendListeners.add(backendEventListener);
            }
        }
    }


    /**
     * Dispatches write neon file event
     * @param neonFile neon file
     * @param rfInterface rf interface
     */


    public void dispatchWriteNeonFile(final SdkFile neonFile, final TransportType rfInterface, final long mappedFileId, final long readerId) {
        // The event is reported only for files the core currently knows. The conversion and the
        // interface mapping both run inside the try, so a failure in either sends no event to any
        // listener.
        if(!this.neonFileListeners.isEmpty()){
            try {
                // The list is fetched again on every event, so the lookup reflects the core's
                // state at the time of dispatch.
                List<SdkFile> allNeonFiles = this.sdkCore.getNeonFiles();
                // indexOf matches by equals, so the argument only needs to be equal to a stored
                // file, not the same object.
                int index = allNeonFiles.indexOf(neonFile);


                // A result of -1 means the core does not hold the file; the event is then dropped
                // with no notice.
                if(index != -1) {
                    // Listeners receive the core's stored instance rather than the argument, so
                    // any fields that equals does not compare come from the stored copy.
                    SdkFile nf = allNeonFiles.get(index);
                    final NeonFile sdkNeonFile = NeonFileConverter.toNeonFile(nf);
                    // A TransportType that the mapper does not cover becomes null and is passed on
                    // as is; a null TransportType makes the switch throw, which ends the dispatch.
                    final RfInterface sdkRfInterface = toRfInterface(rfInterface);


                    for (final NeonFileEventListener listener : this.neonFileListeners) {
                        Callable task = new Callable() {
                            @Override
                            public Void call() {
                                if (listener != null) {
                                    // All listeners share the same converted file and interface
                                    // objects.
                                    listener.readerWriteNeonFileEvent(sdkNeonFile, sdkRfInterface);
                                }
                                return null;
                            }
                        };
                        this.executor.submit(task);
                    }
                }
            }
            catch (Exception ex) {}
        }
    }


    /**
     * Dispatches read neon file event
     * @param neonFile neon file
     * @param rfInterface rf interface
     */


    public void dispatchReadNeonFile(final SdkFile neonFile, final TransportType rfInterface, final long mappedFileId, final long readerId) {
        // Same lookup-then-convert flow as the write dispatch; only the listener callback differs.
        if(!this.neonFileListeners.isEmpty()){
            try {
                List<SdkFile> allNeonFiles = this.sdkCore.getNeonFiles();
                // A file that is not equal to any stored file gives -1, and no read event goes
                // out.
                int index = allNeonFiles.indexOf(neonFile);


                if(index != -1) {
                    SdkFile nf = allNeonFiles.get(index);
                    final NeonFile sdkNeonFile = NeonFileConverter.toNeonFile(nf);
                    final RfInterface sdkRfInterface = toRfInterface(rfInterface);


                    for (final NeonFileEventListener listener : this.neonFileListeners) {
                        Callable task = new Callable() {
                            @Override
                            public Void call() {
                                if (listener != null) {
                                    listener.readerReadNeonFileEvent(sdkNeonFile, sdkRfInterface);
                                }
                                return null;
                            }
                        };
                        this.executor.submit(task);
                    }
                }
            }
            catch (Exception ex) {}
        }
    }


    /**
     * Dispatches write neon sub file event
     * @param neonSubFile neon sub file
     * @param neonFile neon file
     * @param rfInterface rf interface
     */


    public void dispatchWriteNeonSubFile(final SubFile neonSubFile, final SdkFile neonFile, final TransportType rfInterface, final long mappedFileId, final long readerId) {
        // The parent file is looked up in the core's list as for whole-file events, but the sub
        // file argument is converted directly without any lookup.
        if(!this.neonFileListeners.isEmpty()){
            try {
                List<SdkFile> allNeonFiles = this.sdkCore.getNeonFiles();
                int index = allNeonFiles.indexOf(neonFile);


                // A sub file event for a parent the core does not hold is dropped, even though the
                // sub file itself converted.
                if(index != -1) {
                    SdkFile nf = allNeonFiles.get(index);
                    final NeonFile sdkNeonFile = NeonFileConverter.toNeonFile(nf);
                    // Conversion happens once per event; a failure here leaves the catch with no
                    // listener notified.
                    final NeonSubFile sdkNeonSubFile = NeonFileConverter.toNeonSubFile(neonSubFile);
                    final RfInterface sdkRfInterface = toRfInterface(rfInterface);


                    for (final NeonFileEventListener listener : this.neonFileListeners) {
                        Callable task = new Callable() {
                            @Override
                            public Void call() {
                                if (listener != null) {
                                    // The sub file comes first in the callback, followed by its
                                    // parent file and the interface.
                                    listener.readerWriteNeonSubFileEvent(sdkNeonSubFile, sdkNeonFile, sdkRfInterface);
                                }
                                return null;
                            }
                        };
                        this.executor.submit(task);
                    }
                }
            }
            catch (Exception ex) {}
        }
    }


    /**
     * Dispatches read neon sub file event
     * @param neonSubFile neon sub file
     * @param neonFile neon file
     * @param rfInterface rf interface
     */


    public void dispatchReadNeonSubFile(final SubFile neonSubFile, final SdkFile neonFile, final TransportType rfInterface, final long mappedFileId, final long readerId) {
        // Mirror of the sub file write dispatch; only the callback differs.
        if(!this.neonFileListeners.isEmpty()){
            try {
                List<SdkFile> allNeonFiles = this.sdkCore.getNeonFiles();
                int index = allNeonFiles.indexOf(neonFile);


                // As in the other file dispatches, an unknown parent file means no listener is
                // called.
                if(index != -1) {
                    SdkFile nf = allNeonFiles.get(index);
                    final NeonFile sdkNeonFile = NeonFileConverter.toNeonFile(nf);
                    final NeonSubFile sdkNeonSubFile = NeonFileConverter.toNeonSubFile(neonSubFile);
                    final RfInterface sdkRfInterface = toRfInterface(rfInterface);


                    for (final NeonFileEventListener listener : this.neonFileListeners) {
                        Callable task = new Callable() {
                            @Override
                            public Void call() {
                                if (listener != null) {
                                    listener.readerReadNeonSubFileEvent(sdkNeonSubFile, sdkNeonFile, sdkRfInterface);
                                }
                                return null;
                            }
                        };
                        this.executor.submit(task);
                    }
                }
            }
            catch (Exception ex) {}
        }
    }


    /**
     * Dispatches connect event in project id addressing mode, waiting for each listener
     * @param readerDescriptor reader descriptor
     * @param readerId reader id
     */


    public void dispatchProjectIdConnect(UUID readerDescriptor, long readerId, int bleConnectionTimeout, TransportType rfInterface) {
        // Connect events go to reader listeners with the addressing mode fixed to LC_PROJECT_ID,
        // whatever mode the core used.
        if(!this.readerListeners.isEmpty()) {
            // The interface is mapped before the try block, so a null TransportType throws to the
            // caller here.
            final RfInterface rf = toRfInterface(rfInterface);
            try {
                for (final ReaderEventListener listener : this.readerListeners) {
                    // The parameters are not declared final, so they are copied into final locals
                    // that the anonymous Callable can capture; every listener gets the same
                    // values.
                    final UUID rd = readerDescriptor;
                    final long r = readerId;
                    final int b = bleConnectionTimeout;
                    Callable task = new Callable() {
                        @Override
                        public Void call() {
                            if (listener != null) {
                                // The argument order differs from this method's parameters: reader
                                // id, mode, timeout, descriptor, interface.
                                listener.readerConnectEvent(r, AddressingMode.LC_PROJECT_ID, b, rd, rf);
                            }
                            return null;
                        }
                    };
                    // get() blocks the calling thread until this listener returns, so listeners
                    // run one after another in list order. If a listener throws, get() wraps it in
                    // an ExecutionException; the catch then ends the loop, and the listeners after
                    // it are not called. An interrupt while waiting ends the loop in the same way.
                    this.executor.submit(task).get();
                }
            }
            catch (Exception ex) {}
        }
    }


    /**
     * Dispatches lc message event
     * @param password message data
     * @param lcMessageMode lc message mode
     * @param rfInterface rf interface
     */


    public void dispatchLcMessage(final byte[] password, final ApduRequest lcMessageMode, final TransportType rfInterface) {
        // Both mappings run before the try block, so a null ApduRequest or TransportType throws to
        // the caller; unmapped values become null and are passed on.
        if(!this.lcMessageListeners.isEmpty()) {
            final RfInterface sdkRfInterface = toRfInterface(rfInterface);
            final LcMessageMode lcMessageModeSdk = toLcMessageMode(lcMessageMode);
            try {
                for (final LcMessageEventListener listener : this.lcMessageListeners) {
                    Callable task = new Callable() {
                        @Override
                        public Void call() {
                            if (listener != null) {
                                // The same byte array reference goes to every listener, so a
                                // change made by one listener is visible to the others and to the
                                // caller.
                                listener.readerLcMessageEvent(password, lcMessageModeSdk, sdkRfInterface);
                            }
                            return null;
                        }
                    };
                    this.executor.submit(task);
                }
            }
            catch (Exception ex) {}
        }
    }


    /**
     * Dispatches registration finished event
     */


    public void dispatchRegistrationFinished(final SdkStatus2 sdkOperationStatus) {
        // A failed core status maps to REGISTRATION_WITH_BACKEND_FAILED; a null status throws
        // before the try block.
        if(!this.backendListeners.isEmpty()) {
            final SdkStatus status = SdkStatusFactory.create(sdkOperationStatus.isOk() ? SdkError.OK : SdkError.REGISTRATION_WITH_BACKEND_FAILED, sdkOperationStatus);
            try {
                for (final BackendEventListener listener : this.backendListeners) {
                    Callable task = new Callable() {
                        @Override
                        public Void call() {
                            if (listener != null) {
                                listener.backendRegistrationFinishedEvent(status);
                            }
                            return null;
                        }
                    };
                    this.executor.submit(task);
                }
            }
            catch (Exception ex) {}
        }
    }


    /**
     * Dispatches lc message polling event
     */


    public void dispatchLcMessagePolling(final ApduRequest lcMessageMode, final TransportType rfInterface) {
        // Same mapping rules as the lc message dispatch, but no message data is passed, only the
        // mode and the interface.
        if(!this.lcMessageListeners.isEmpty()) {
            final RfInterface sdkRfInterface = toRfInterface(rfInterface);
            final LcMessageMode lcMessageModeSdk = toLcMessageMode(lcMessageMode);
            try {
                for (final LcMessageEventListener listener : this.lcMessageListeners) {
                    Callable task = new Callable() {
                        @Override
                        public Void call() {
                            if (listener != null) {
                                listener.readerLcMessagePollingEvent(lcMessageModeSdk, sdkRfInterface);
                            }
                            return null;
                        }
                    };
                    this.executor.submit(task);
                }
            }
            catch (Exception ex) {}
        }
    }


    /**
     * Dispatches added lc message event
     */


    public void dispatchAddedLcMessage(final int subFileId, final TransportType rfInterface) {
        // Only the interface is mapped; subFileId is passed through unchanged to every listener.
        if(!this.lcMessageListeners.isEmpty()) {
            final RfInterface sdkRfInterface = toRfInterface(rfInterface);
            try {
                for (final LcMessageEventListener listener : this.lcMessageListeners) {
                    Callable task = new Callable() {
                        @Override
                        public Void call() {
                            if (listener != null) {
                                listener.readerAddedLcMessageEvent(subFileId, sdkRfInterface);
                            }
                            return null;
                        }
                    };
                    this.executor.submit(task);
                }
            }
            catch (Exception ex) {}
        }
    }


    /**
     * Dispatches deactivation event
     * @param readerId reader id
     */


    public void dispatchRfInterfaceDeactivated(final long readerId, final AddressingKind addressingMode, final TransportType rfInterface) {
        // Goes to SDK listeners; both mappings run outside the try, so null arguments throw to the
        // caller.
        if(!this.sdkListeners.isEmpty()) {
            // Example: ProjectIdMode becomes LC_PROJECT_ID, and every other AddressingKind becomes
            // LC_MOBILE_APP_ID.
            final AddressingMode sdkAddressingMode = toAddressingMode(addressingMode);
            final RfInterface sdkRfInterface = toRfInterface(rfInterface);
            try {
                for (final SdkEventListener listener : this.sdkListeners) {
                    // Copied into a final local for capture, as in the connect dispatches; the
                    // value is the same for all listeners.
                    final long r = readerId;
                    Callable task = new Callable() {
                        @Override
                        public Void call() {
                            if (listener != null) {
                                listener.rfInterfaceDeactivatedEvent(r, sdkAddressingMode, sdkRfInterface);
                            }
                            return null;
                        }
                    };
                    this.executor.submit(task);
                }
            }
            catch (Exception ex) {}
        }
    }


    /**
     * Dispatches password request event
     */


    public void dispatchPasswordRequest(final byte[] readerDescriptor, final TransportType rfInterface) {
        // Password requests go to the lc message listeners, not to reader listeners, even though a
        // reader descriptor is passed.
        if(!this.lcMessageListeners.isEmpty()) {
            final RfInterface sdkRfInterface = toRfInterface(rfInterface);


            try {
                for (final LcMessageEventListener listener : this.lcMessageListeners) {
                    Callable task = new Callable() {
                        @Override
                        public Void call() {
                            if (listener != null) {
                                // The descriptor byte array is shared by all listener tasks as is.
                                listener.readerPasswordRequestEvent(readerDescriptor, sdkRfInterface);
                            }
                            return null;
                        }
                    };
                    this.executor.submit(task);
                }
            }
            catch (Exception ex) {}
        }
    }


    /**
     * Dispatches connect event in mobile app id addressing mode, waiting for each listener
     * @param readerDescriptor reader descriptor
     * @param readerId reader id
     */


    public void dispatchMobileAppIdConnect(UUID readerDescriptor, long readerId, int bleConnectionTimeout, TransportType rfInterface) {
        // Identical to the project id connect dispatch except that the mode is fixed to
        // LC_MOBILE_APP_ID; it also waits for each listener in turn.
        if(!this.readerListeners.isEmpty()) {
            final RfInterface rf = toRfInterface(rfInterface);
            try {
                for (final ReaderEventListener listener : this.readerListeners) {
                    // Final copies for the anonymous Callable; the values are the same for every
                    // listener.
                    final UUID rd = readerDescriptor;
                    final long r = readerId;
                    final int b = bleConnectionTimeout;
                    Callable task = new Callable() {
                        @Override
                        public Void call() {
                            if (listener != null) {
                                listener.readerConnectEvent(r, AddressingMode.LC_MOBILE_APP_ID, b, rd, rf);
                            }
                            return null;
                        }
                    };
                    // Blocking here makes listeners run one at a time; an exception from one
                    // listener stops delivery to the rest.
                    this.executor.submit(task).get();
                }
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Dispatches connect failed event
     * @param sdkOperationStatus sdk operation status
     * @param readerDescriptor reader descriptor
     * @param rfInterface rf interface
     */

    public void dispatchConnectFailed(final SdkStatus2 sdkOperationStatus, final UUID readerDescriptor, final TransportType rfInterface) {
        // Unlike the connect dispatches, this one does not wait for listeners, and the mapping
        // runs inside the try, so a null interface or status delivers nothing instead of throwing.
        if(!this.readerListeners.isEmpty()) {
            try {
                final RfInterface sdkInterface = toRfInterface(rfInterface);
                // Example: a failed core status becomes CONNECT_TO_READER_FAILED; a status whose
                // isOk() is true is still delivered, as OK, through the failure callback.
                final SdkStatus sdkStatus = SdkStatusFactory.create(sdkOperationStatus.isOk() ? SdkError.OK : SdkError.CONNECT_TO_READER_FAILED, sdkOperationStatus);
                for (final ReaderEventListener listener : this.readerListeners) {
                    final UUID rd = readerDescriptor;
                    Callable task = new Callable() {
                        @Override
                        public Void call() {
                            if (listener != null) {
                                listener.readerConnectFailedEvent(sdkStatus, rd, sdkInterface);
                            }
                            return null;
                        }
                    };
                    this.executor.submit(task);
                }
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Dispatches disconnect event
     * @param readerDescriptor reader descriptor
     */
    public void dispatchDisconnect(final UUID readerDescriptor, final TransportType rfInterface) {
        // Runs asynchronously; the descriptor parameter is final and is captured directly without
        // a copy.
        if(!this.readerListeners.isEmpty()) {
            try {
                final RfInterface sdkInterface = toRfInterface(rfInterface);
                for (final ReaderEventListener listener : this.readerListeners) {
                    Callable task = new Callable() {
                        @Override
                        public Void call() {
                            if (listener != null) {
                                listener.readerDisconnectEvent(readerDescriptor, sdkInterface);
                            }
                            return null;
                        }
                    };
                    this.executor.submit(task);
                }
            }
            catch (Exception ex) {}
        }
    }


    /**
     * Dispatches reader found event
     * @param readerFoundReport reader found report
     */


    public void dispatchReaderFoundReport(final ReaderReport readerFoundReport) {
        // Reader reports go to reader listeners once converted; the conversion runs inside the
        // try.
        if(!this.readerListeners.isEmpty()) {
            try {
                final ReaderFoundReport rfr = ReaderFoundReportConverter.toReaderFoundReport(readerFoundReport);


                // A null conversion result means the report is dropped and no listener is called.
                if(rfr != null) {
                    for (final ReaderEventListener listener : this.readerListeners) {
                        Callable task = new Callable() {
                            @Override
                            public Void call() {
                                if (listener != null) {
                                    listener.readerReceivedReaderFoundReportEvent(rfr);
                                }
                                return null;
                            }
                        };
                        this.executor.submit(task);
                    }
                }
            }
            catch (Exception ex) {}
        }
    }


    /**
     * Dispatches registration initialized event
     */


    public void dispatchRegistrationInitialized(final SdkStatus2 sdkOperationStatus) {
        // Uses the same failure code, REGISTRATION_WITH_BACKEND_FAILED, as the registration
        // finished dispatch; listeners tell the two apart only by which callback is invoked.
        if(!this.backendListeners.isEmpty()) {
            final SdkStatus status = SdkStatusFactory.create(sdkOperationStatus.isOk() ? SdkError.OK : SdkError.REGISTRATION_WITH_BACKEND_FAILED, sdkOperationStatus);
            try {
                for (final BackendEventListener listener : this.backendListeners) {
                    Callable task = new Callable() {
                        @Override
                        public Void call() {
                            if (listener != null) {
                                listener.backendRegistrationInitializedEvent(status);
                            }
                            return null;
                        }
                    };
                    this.executor.submit(task);
                }
            }
            catch (Exception ex) {}
        }
    }


    /**
     * Dispatches synchronize started event
     */


    public void dispatchSynchronizeStart() {
        // Carries no status or data; each backend listener only learns that synchronization began.
        if(!this.backendListeners.isEmpty()) {
            try {
                for (final BackendEventListener listener : this.backendListeners) {
                    Callable task = new Callable() {
                        @Override
                        public Void call() {
                            if (listener != null) {
                                listener.backendSynchronizeStartEvent();
                            }
                            return null;
                        }
                    };
                    this.executor.submit(task);
                }
            }
            catch (Exception ex) {}
        }
    }


    /**
     * Dispatches activation event
     * @param readerId reader id
     */


    public void dispatchRfInterfaceActivated(final long readerId, final AddressingKind addressingMode, final TransportType rfInterface) {
        // Mirror of the deactivation dispatch, with the same mapping and null rules, but it calls
        // the activated callback.
        if(!this.sdkListeners.isEmpty()) {
            final AddressingMode sdkAddressingMode = toAddressingMode(addressingMode);
            final RfInterface sdkRfInterface = toRfInterface(rfInterface);
            try {
                for (final SdkEventListener listener : this.sdkListeners) {
                    final long r = readerId;
                    Callable task = new Callable() {
                        @Override
                        public Void call() {
                            if (listener != null) {
                                listener.rfInterfaceActivatedEvent(r, sdkAddressingMode, sdkRfInterface);
                            }
                            return null;
                        }
                    };
                    this.executor.submit(task);
                }
            }
            catch (Exception ex) {}
        }
    }


    /**
     * Dispatches rf interface changed event
     * @param rfInterface rf interface
     * @param rfIfaceState rf interface state
     */


    public void dispatchRfInterfaceChange(final TransportType rfInterface, final InterfaceState rfIfaceState) {
        // Both mappings run outside the try; a null argument throws to the caller.
        if(!this.sdkListeners.isEmpty()) {
            final RfInterface sdkRfInterface = toRfInterface(rfInterface);
            // States that the mapper does not cover arrive at listeners as
            // RfInterfaceState.UNKNOWN rather than null.
            final RfInterfaceState sdkRfInterfaceState = toRfInterfaceState(rfIfaceState);
            try {
                for (final SdkEventListener listener : this.sdkListeners) {
                    Callable task = new Callable() {
                        @Override
                        public Void call() {
                            if (listener != null) {
                                listener.rfInterfaceChangeEvent(sdkRfInterface, sdkRfInterfaceState);
                            }
                            return null;
                        }
                    };
                    this.executor.submit(task);
                }
            }
            catch (Exception ex) {}
        }
    }


    /**
     * Removes event listener from all listener lists
     * @param listener listener to remove
     */


    public void removeEventListener(BaseEventListener listener) {
        // There is no null check; because no list ever stores null, contains(null) is false and a
        // null argument changes nothing. A listener found in several lists is removed from each of
        // them.
        if(this.neonFileListeners.contains(listener)) {
            this.neonFileListeners.remove(listener);
        }
        if(this.lcMessageListeners.contains(listener)) {
            this.lcMessageListeners.remove(listener);
        }
        if(this.readerListeners.contains(listener)) {
            this.readerListeners.remove(listener);
        }
        if(this.backendListeners.contains(listener)) {
            this.backendListeners.remove(listener);
        }
        if(this.sdkListeners.contains(listener)) {
            this.sdkListeners.remove(listener);
        }
    }


    /**
     * Example: PLAIN maps to PLAIN and ENCRYPTED_MACED_FILE_KEYS to the same-named constant; any
     * other value gives null, and a null argument throws NullPointerException in the switch.
     */
    private LcMessageMode toLcMessageMode(ApduRequest lcMessageMode) {
        switch(lcMessageMode) {
            case PLAIN: return LcMessageMode.PLAIN;
            case ENCRYPTED_MACED_FILE_KEYS: return LcMessageMode.ENCRYPTED_MACED_FILE_KEYS;
            default: return null;
        }
    }


    /**
     * Only ProjectIdMode is checked explicitly, so any AddressingKind added later would be
     * reported as LC_MOBILE_APP_ID; a null argument throws in the switch.
     */
    private AddressingMode toAddressingMode(AddressingKind addressingMode) {
        switch(addressingMode) {
            case ProjectIdMode: return AddressingMode.LC_PROJECT_ID;
            default: return AddressingMode.LC_MOBILE_APP_ID;
        }
    }


    /**
     * HCE is renamed to NFC_HCE, and the two BLE roles keep their names; any other transport gives
     * null, and a null argument throws in the switch.
     */
    private RfInterface toRfInterface(TransportType rfInterface) {
        switch(rfInterface) {
            case BLE_PERIPHERAL: return RfInterface.BLE_PERIPHERAL;
            case BLE_CENTRAL: return RfInterface.BLE_CENTRAL;
            case HCE: return RfInterface.NFC_HCE;
            default: return null;
        }
    }


    /**
     * The hardware states are spelled out in full on the API side. Any value not listed falls back
     * to UNKNOWN, while a null argument still throws in the switch.
     */
    private RfInterfaceState toRfInterfaceState(InterfaceState rfInterfaceState) {
        switch(rfInterfaceState) {
            case NOT_HW_ENABLED:    return RfInterfaceState.NOT_HARDWARE_ENABLED;
            case HW_ENABLED:        return RfInterfaceState.HARDWARE_ENABLED;
            case NOT_SUPPORTED:     return RfInterfaceState.NOT_SUPPORTED;
            case ACTIVATED:         return RfInterfaceState.ACTIVATED;
            case DEACTIVATED:       return RfInterfaceState.DEACTIVATED;
            default:                return RfInterfaceState.UNKNOWN;
        }
    }
}
