/*
 * Puts reader-interface operations behind the ReaderSession2 interface, forwarding each call to
 * one collaborator and turning failures into ServiceException. reset builds and wires every
 * collaborator. One FileObjectManager and one InterfaceManager are shared by the controller, the
 * request handler and the command dispatcher, and the reader interface manager gets the router,
 * the dispatcher and the state store as callbacks. reset must therefore run before any other
 * method, and release then starts the reader interface manager. An InterfaceException keeps its
 * own code and detail, while any other exception becomes GENERAL_ERROR with its localized message.
 */
package com.telmerex.mobile.sdk.service;

import android.content.Context;

import com.telmerex.mobile.sdk.config.AddressingMode2;
import com.telmerex.mobile.sdk.config.ErrorCode;
import com.telmerex.mobile.sdk.config.KeyFormat;
import com.telmerex.mobile.sdk.config.PluginInterfaceSource;
import com.telmerex.mobile.sdk.config.PluginSecurityCategory;
import com.telmerex.mobile.sdk.config.ReaderSettings;
import com.telmerex.mobile.sdk.errors.ByteUtils2;
import com.telmerex.mobile.sdk.lcconnection.InterfaceController;
import com.telmerex.mobile.sdk.lcconnection.InterfaceException;
import com.telmerex.mobile.sdk.lcconnection.InterfaceManager;
import com.telmerex.mobile.sdk.lcconnection.LcRequestHandler;
import com.telmerex.mobile.sdk.manager.CommandDispatcher;
import com.telmerex.mobile.sdk.manager.InterfaceCallbackRouter;
import com.telmerex.mobile.sdk.manager.ReaderInterfaceManager;
import com.telmerex.mobile.sdk.model2.FileIdentifier;
import com.telmerex.mobile.sdk.model2.ReaderReport;
import com.telmerex.mobile.sdk.reader.ReaderSession2;
import com.telmerex.mobile.sdk.reader.TransferListener;
import com.telmerex.mobile.sdk.service2.ServiceException;
import com.telmerex.mobile.sdk.file2.FileException;
import com.telmerex.mobile.sdk.file2.FileObjectManager;

import java.util.ArrayList;

import org.json.JSONObject;

public class CoreServiceImpl implements ReaderSession2 {
    private Context context;
    /**
     * Holds the listener passed to the constructor as transport. reset hands it to the callback
     * router and to the command dispatcher.
     */
    private TransferListener config;

    /**
     * All collaborator fields stay null until reset runs. Each call to reset replaces them all
     * with new instances.
     */
    private ReaderInterfaceManager repository;
    private InterfaceCallbackRouter cacheManager;
    private FileObjectManager dataStore;
    private InterfaceController cryptoEngine;
    private LcRequestHandler protocolOps;
    private CommandDispatcher synchronizer;
    /**
     * Shared per-file state. reloadItems adds to it, and reset gives this same instance to the
     * controller, the request handler and the dispatcher.
     */
    private InterfaceManager stateStore;

    public CoreServiceImpl(Context context, TransferListener transport) {
        this.context = context;
        this.config = transport;
    }

    // Re-registers every stored file with the interface manager.
    private void reloadItems() throws FileException {
        // Runs after dataStore.initialize in setProtection. Each stored file is added with all
        // three flags false, so two stored files produce two addFile calls in list order. A
        // failure partway leaves the earlier files added.
        ArrayList<FileIdentifier> files = dataStore.listFiles();
        for (FileIdentifier file : files) {
            stateStore.addFile(file, false, false, false);
        }
    }

    @Override
    public boolean isReady(PluginInterfaceSource trigger) {
        // Not wrapped: any exception from the controller propagates unchanged.
        return cryptoEngine.isInterfaceSupported(trigger);
    }

    @Override
    public void connect() throws ServiceException {
        try {
            // Clears every file from the store rather than opening anything. Any failure becomes
            // GENERAL_ERROR.
            dataStore.removeAll();
        } catch (Exception ex) {
            ServiceException result = new ServiceException(
                    ByteUtils2.createError(
                            ErrorCode.GENERAL_ERROR, ex.getLocalizedMessage(), ex));
            throw result;
        }
    }

    @Override
    public void setProtection(PluginSecurityCategory securityLevel) throws ServiceException {
        try {
            // The store is initialized with the security level first so that reloadItems can list
            // what it holds. If initialize throws, no file is re-registered.
            dataStore.initialize(securityLevel);
            reloadItems();
        } catch (Exception ex) {
            ServiceException result = new ServiceException(
                    ByteUtils2.createError(
                            ErrorCode.GENERAL_ERROR, ex.getLocalizedMessage(), ex));
            throw result;
        }
    }

    @Override
    public boolean verifyStatus(long duration, AddressingMode2 sales, PluginInterfaceSource trigger) throws ServiceException {
        try {
            // Forwards to activateInterface and returns its result unchanged.
            boolean status = cryptoEngine.activateInterface(duration, sales, trigger);
            return status;
        } catch (InterfaceException iex) {
            ServiceException result = new ServiceException(
                    ByteUtils2.toError(iex.getErrorCode(), iex.getDetail()), iex);
            throw result;
        } catch (Exception ex) {
            ServiceException result = new ServiceException(
                    ByteUtils2.createError(
                            ErrorCode.GENERAL_ERROR, ex.getLocalizedMessage(), ex));
            throw result;
        }
    }

    @Override
    public boolean checkStatus(long duration, AddressingMode2 sales, PluginInterfaceSource trigger) throws ServiceException {
        try {
            // Counterpart of verifyStatus: it takes the same arguments and forwards them to
            // deactivateInterface.
            boolean status = cryptoEngine.deactivateInterface(duration, sales, trigger);
            return status;
        } catch (InterfaceException iex) {
            ServiceException result = new ServiceException(
                    ByteUtils2.toError(iex.getErrorCode(), iex.getDetail()), iex);
            throw result;
        } catch (Exception ex) {
            ServiceException result = new ServiceException(
                    ByteUtils2.createError(
                            ErrorCode.GENERAL_ERROR, ex.getLocalizedMessage(), ex));
            throw result;
        }
    }

    @Override
    public boolean isConnected() throws ServiceException {
        try {
            // Reports whether the reader is ready, not whether any network link exists.
            boolean value = cryptoEngine.isReaderReady();
            return value;
        } catch (InterfaceException iex) {
            ServiceException result = new ServiceException(
                    ByteUtils2.toError(iex.getErrorCode(), iex.getDetail()), iex);
            throw result;
        } catch (Exception ex) {
            ServiceException result = new ServiceException(
                    ByteUtils2.createError(
                            ErrorCode.GENERAL_ERROR, ex.getLocalizedMessage(), ex));
            throw result;
        }
    }

    @Override
    public void initCard(FileIdentifier fileIdentifier, boolean tag, boolean error1, boolean error2) throws ServiceException {
        try {
            // The three flags reach storeFile unchanged, whereas reloadItems re-adds stored files
            // to the state store with all flags false.
            cryptoEngine.storeFile(fileIdentifier, tag, error1, error2);
        } catch (InterfaceException iex) {
            ServiceException result = new ServiceException(
                    ByteUtils2.toError(iex.getErrorCode(), iex.getDetail()), iex);
            throw result;
        } catch (Exception ex) {
            ServiceException result = new ServiceException(
                    ByteUtils2.createError(
                            ErrorCode.GENERAL_ERROR, ex.getLocalizedMessage(), ex));
            throw result;
        }
    }

    @Override
    public ReaderSettings readRecord(FileIdentifier fileIdentifier) throws ServiceException {
        try {
            ReaderSettings config = cryptoEngine.getFile(fileIdentifier);
            return config;
        } catch (InterfaceException iex) {
            ServiceException result = new ServiceException(
                    ByteUtils2.toError(iex.getErrorCode(), iex.getDetail()), iex);
            throw result;
        } catch (Exception ex) {
            ServiceException result = new ServiceException(
                    ByteUtils2.createError(
                            ErrorCode.GENERAL_ERROR, ex.getLocalizedMessage(), ex));
            throw result;
        }
    }

    @Override
    public ArrayList listRecords() throws ServiceException {
        try {
            // Returned as a raw list, so element types are not checked here.
            ArrayList list = cryptoEngine.listFiles();
            return list;
        } catch (InterfaceException iex) {
            ServiceException result = new ServiceException(
                    ByteUtils2.toError(iex.getErrorCode(), iex.getDetail()), iex);
            throw result;
        } catch (Exception ex) {
            ServiceException result = new ServiceException(
                    ByteUtils2.createError(
                            ErrorCode.GENERAL_ERROR, ex.getLocalizedMessage(), ex));
            throw result;
        }
    }

    @Override
    public void writeCommand(byte[] result, KeyFormat values, PluginInterfaceSource trigger) throws ServiceException {
        try {
            cryptoEngine.sendCommand(result, values, trigger);
        } catch (InterfaceException iex) {
            // The new exception's local is named result2 because result already names the command
            // bytes parameter.
            ServiceException result2 = new ServiceException(
                    ByteUtils2.toError(iex.getErrorCode(), iex.getDetail()), iex);
            throw result2;
        } catch (Exception ex) {
            ServiceException result2 = new ServiceException(
                    ByteUtils2.createError(
                            ErrorCode.GENERAL_ERROR, ex.getLocalizedMessage(), ex));
            throw result2;
        }
    }

    @Override
    public void clearKey(byte[] data) {
        // Stores the bytes on the controller without wrapping errors. wipe below does the same
        // through setResponse.
        cryptoEngine.setCommand(data);
    }

    @Override
    public void writeBlock(byte[] batch, long file, PluginInterfaceSource source) throws ServiceException {
        try {
            // file is passed as a long together with the data batch and its source interface.
            cryptoEngine.sendData(batch, file, source);
        } catch (InterfaceException iex) {
            ServiceException result = new ServiceException(
                    ByteUtils2.toError(iex.getErrorCode(), iex.getDetail()), iex);
            throw result;
        } catch (Exception ex) {
            ServiceException result = new ServiceException(
                    ByteUtils2.createError(
                            ErrorCode.GENERAL_ERROR, ex.getLocalizedMessage(), ex));
            throw result;
        }
    }

    @Override
    public void wipe(byte[] data) {
        cryptoEngine.setResponse(data);
    }

    @Override
    public void writeMessage(ReaderReport message, int type) throws ServiceException {
        try {
            // The report and its type are forwarded to connectReader.
            cryptoEngine.connectReader(message, type);
        } catch (InterfaceException iex) {
            ServiceException result = new ServiceException(
                    ByteUtils2.toError(iex.getErrorCode(), iex.getDetail()), iex);
            throw result;
        } catch (Exception ex) {
            ServiceException result = new ServiceException(
                    ByteUtils2.createError(
                            ErrorCode.GENERAL_ERROR, ex.getLocalizedMessage(), ex));
            throw result;
        }
    }

    @Override
    public String lookupValue(String inp) throws ServiceException {
        try {
            // Takes a string and returns a string. The input is parsed to JSON, handled by the
            // request handler that shares the file and state stores, and serialized back. A parse
            // error, a handler failure or a serialization error all become GENERAL_ERROR.
            JSONObject request = ByteUtils2.parseJson(inp);
            JSONObject result = protocolOps.handle(request);
            String output = ByteUtils2.toJsonString(result);
            return output;
        } catch (Exception ex) {
            ServiceException result = new ServiceException(
                    ByteUtils2.createError(
                            ErrorCode.GENERAL_ERROR, ex.getLocalizedMessage(), ex));
            throw result;
        }
    }

    @Override
    public void disconnect() throws ServiceException {
        try {
            // Closes only the controller. The other collaborators keep their references until the
            // next reset.
            cryptoEngine.close();
        } catch (InterfaceException iex) {
            ServiceException result = new ServiceException(
                    ByteUtils2.toError(iex.getErrorCode(), iex.getDetail()), iex);
            throw result;
        } catch (Exception ex) {
            ServiceException result = new ServiceException(
                    ByteUtils2.createError(
                            ErrorCode.GENERAL_ERROR, ex.getLocalizedMessage(), ex));
            throw result;
        }
    }

    @Override
    public void reset() throws ServiceException {
        try {
            // The build order follows the dependencies. The two stores come first, then the reader
            // interface manager, the router that needs it and the listener, and finally the
            // controller, handler and dispatcher that share dataStore and stateStore.
            stateStore = new InterfaceManager();
            dataStore = new FileObjectManager(context);
            repository = new ReaderInterfaceManager(context);
            cacheManager = new InterfaceCallbackRouter(config, repository);
            cryptoEngine = new InterfaceController(dataStore, cacheManager, stateStore);
            protocolOps = new LcRequestHandler(dataStore, stateStore);
            synchronizer = new CommandDispatcher(repository, dataStore, config, stateStore);
            // The dispatcher's release runs before the callbacks are registered on the reader
            // interface manager. repository.start is left to release().
            synchronizer.release();
            // Wires the router, the dispatcher and the state store into the reader interface
            // manager, closing the loop between them.
            repository.setCallbacks(cacheManager, synchronizer, stateStore);
        } catch (Exception ex) {
            ServiceException result = new ServiceException(
                    ByteUtils2.createError(
                            ErrorCode.GENERAL_ERROR, ex.getLocalizedMessage(), ex));
            throw result;
        }
    }

    @Override
    public void release() {
        // Needs reset to have run, because repository is null until then.
        repository.start();
    }
}
