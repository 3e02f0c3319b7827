package com.telmerex.mobile.sdk.lcconnection;

import com.telmerex.mobile.sdk.config.AddressingMode2;
import com.telmerex.mobile.sdk.config.ErrorCode;
import com.telmerex.mobile.sdk.config.KeyFormat;
import com.telmerex.mobile.sdk.config.PluginInterfaceSource;
import com.telmerex.mobile.sdk.config.ReaderSettings;
import com.telmerex.mobile.sdk.model2.FileIdentifier;
import com.telmerex.mobile.sdk.model2.ReaderReport;
import com.telmerex.mobile.sdk.manager.InterfaceCallbackRouter;
import com.telmerex.mobile.sdk.file2.FileException;
import com.telmerex.mobile.sdk.file2.FileObjectManager;

import java.util.ArrayList;

/**
 * Front end over the file transport, the reader callback router and the interface manager.
 * Failures from those layers are rethrown as InterfaceException carrying an ErrorCode.
 */
public class InterfaceController {
   /**
    * {@link FileObjectManager} object
    */
   private final FileObjectManager transport;
   /**
    * {@link InterfaceCallbackRouter} object
    */
   private final InterfaceCallbackRouter reader;
   /**
    * {@link InterfaceManager} object
    */
   private final InterfaceManager interfaceManager;

   /**
    * Initializes the overall interface controller
    *
    * @param transport       file transport manager
    * @param reader          telmerex reader interface
    * @param interfaceManager interface manager
    */
   public InterfaceController(final FileObjectManager transport, final InterfaceCallbackRouter reader, final InterfaceManager interfaceManager) {
      this.transport = transport;
      this.reader = reader;
      this.interfaceManager = interfaceManager;
   }

   /**
    * Update the last received Response.
    *
    * @param response New response received on answer call
    */
   public void setResponse(final byte[] response) {
      // The manager stores a clone, so later changes to the caller's array do not alter the stored
      // response. A null response fails inside the clone call.
      interfaceManager.setLastResponse(response);
   }

   /**
    * Get all files from the key store
    *
    * @return A {@link ArrayList} of all {@link FileIdentifier} file
    * @throws InterfaceException if retrieving files from store fails
    */
   public ArrayList listFiles() throws InterfaceException {
      try {
         return transport.listFiles();
      } catch (final FileException e) {
         // Only the localized message carries over as detail; every FileException maps to
         // GENERAL_ERROR.
         throw new InterfaceException(ErrorCode.GENERAL_ERROR, e.getLocalizedMessage());
      }
   }

   /**
    * Check if there is a reader ready for processing
    *
    * @return True if there is a ready reader
    */
   public boolean isReaderReady() throws InterfaceException {
      return reader.isBleReady();
   }

   /**
    * Store a file in the internal file cache with information from the user.
    *
    * @param file           The {@link FileIdentifier} that has to be associated with the {@link ReaderSettings}.
    * @param secure         Flag if file is secure or not
    * @param silentFile     Flag if file is silent file or not
    * @param isPersistent     Flag if file is persistent or not
    * @throws InterfaceException if the file cannot be stored
    */
   public void storeFile(final FileIdentifier file, final boolean secure, final boolean silentFile, final boolean isPersistent)
         throws InterfaceException {
      try {
         interfaceManager.addFile(file, secure, silentFile, isPersistent);
      } catch (final Exception exception) {
         // Any failure while caching is reported as GENERAL_ERROR with an empty detail.
         throw new InterfaceException(ErrorCode.GENERAL_ERROR);
      }
   }

   /**
    * Update the last sent command
    *
    * @param command New command received on send command call
    */
   public void setCommand(final byte[] command) {
      interfaceManager.setLastCommand(command);
   }

   /**
    * Get the associated {@link ReaderSettings} to a given fileId
    *
    * @param fileId File to retrieve file from the file cache
    * @return Associated file
    * @throws InterfaceException if file not found
    */
   public ReaderSettings getFile(final FileIdentifier fileId) throws InterfaceException {
      try {
         final ReaderSettings file = interfaceManager.getFile(fileId);
         // A null result means the id is not in the cache, which is reported as FILE_NOT_FOUND
         // rather than returned.
         if (file != null) {
            return file;
         } else {
            throw new InterfaceException(ErrorCode.FILE_NOT_FOUND);
         }
      } catch (final InterfaceException ex) {
         // Catches the FILE_NOT_FOUND thrown just above and rethrows it with the same code and
         // detail. This keeps it from falling into the GENERAL_ERROR catch below.
         throw new InterfaceException(ex.getErrorCode(), ex.getDetail());
      } catch (final Exception ex) {
         throw new InterfaceException(ErrorCode.GENERAL_ERROR);
      }
   }

   /**
    * Deactivate the btle and hce interface respectively to the given ids
    *
    * @param sessionId  ID of the session to be used
    * @param connectionId  ID of the connection to be used
    * @param source    {@link PluginInterfaceSource} source to the deactivation
    * @return Whether or not the interface was actually deactivated
    * @throws InterfaceException if error occurs on closing the interface
    */
   public boolean deactivateInterface(final long sessionId, final AddressingMode2 connectionId, final PluginInterfaceSource source) throws InterfaceException {
      // Check if we got request to close BLE beripheral interface. If there is any other interface we iterate over
      // that interface because they are not handled via callback
      if (source == PluginInterfaceSource.BLE_PERIPHERAL) {
         // Get the interface context to set correct socket busy trigger
         final ConnectionContext connctx = interfaceManager.getInterface(PluginInterfaceSource.BLE_PERIPHERAL);
         // The manager constructor registers a context for each BLE and HCE source, so connctx is
         // not null here. If this context is still waiting for an answer on the same session and
         // connection (compared with ==), closing is deferred: the context is only flagged as
         // closing, and false reports that nothing was deactivated yet.
         if (connctx.isPendingAnswer() && connctx.getSessionId() == sessionId
               && connctx.getConnectionState() == connectionId) {
            connctx.setClosing(true);

            return false;
         } else {
            // Get the connction instance and close connection
            final boolean closed = reader.deactivate(sessionId, connectionId, PluginInterfaceSource.BLE_PERIPHERAL);
            // A refused deactivation becomes an exception, so this branch can only return true.
            if (!closed) {
               throw new InterfaceException(ErrorCode.DEACTIVATE_INTERFACE_ERROR,
                     "Deactivation on BLE peripheral interface failed");
            }

            return closed;
         }
      } else if (source == PluginInterfaceSource.BLE_CENTRAL) {
         // Get the interface context to set correct socket busy trigger
         final ConnectionContext connctx = interfaceManager.getInterface(PluginInterfaceSource.BLE_CENTRAL);
         // Same deferral rule as the peripheral branch, applied to the BLE central context.
         if (connctx.isPendingAnswer() && connctx.getSessionId() == sessionId
               && connctx.getConnectionState() == connectionId) {
            connctx.setClosing(true);

            return false;
         } else {
            // Get the connction instance and close connection
            final boolean closed = reader.deactivate(sessionId, connectionId, PluginInterfaceSource.BLE_CENTRAL);
            if (!closed) {
               throw new InterfaceException(ErrorCode.DEACTIVATE_INTERFACE_ERROR,
                     "Deactivation on BLE central interface failed");
            }

            return closed;
         }
      } else if (source == PluginInterfaceSource.HCE) {
         // Get the interface context to set correct socket busy trigger
         final ConnectionContext connctx = interfaceManager.getInterface(PluginInterfaceSource.HCE);
         // Same deferral rule for HCE.
         if (connctx.isPendingAnswer() && connctx.getSessionId() == sessionId
               && connctx.getConnectionState() == connectionId) {
            connctx.setClosing(true);

            return false;
         } else {
            // Check if there was an activation
            if (reader.isHceActive(sessionId, connectionId, PluginInterfaceSource.HCE)) {
               // Try to deactivate current HCE to handle apdu commands
               final boolean closed = reader.deactivate(sessionId, connectionId, PluginInterfaceSource.HCE);
               if (!closed) {
                  throw new InterfaceException(ErrorCode.DEACTIVATE_INTERFACE_ERROR,
                        "Deactivation on HCE interface failed");
               }
               return true;
            } else {
               // No activation was done before so we will not send any other information to the host card reader
               return false;
            }
         }
      } else {
         // Any other source, including LC, is rejected.
         throw new InterfaceException(ErrorCode.DEACTIVATE_INTERFACE_ERROR, "Unknown interface");
      }
   }

   /**
    * Activate the btle and hce interface respectively to the given ids
    *
    * @param sessionId  ID of the session to be used
    * @param connectionId  ID of the connection to be used
    * @param source      {@link PluginInterfaceSource} source to the activation
    * @return Success of activation
    * @throws InterfaceException if error occurs on opening the interface
    */
   public boolean activateInterface(final long sessionId, final AddressingMode2 connectionId, final PluginInterfaceSource source) throws InterfaceException {
      // Flag set if interface activation was properly done
      boolean activated = false;

      // Check if we got request to open BLE peripheral interface. If there is any other interface we iterate over
      // that interface because they are not handled via callback
      if (source == PluginInterfaceSource.BLE_PERIPHERAL) {
         // Open interface
         activated = reader.activate(sessionId, connectionId, PluginInterfaceSource.BLE_PERIPHERAL);
         // One recovery attempt is made: deactivate, ignoring its result, then activate again. A
         // second refusal throws, so a BLE branch never returns false.
         if (!activated) {
            // Connection is not opened. Either there is running another connection or something failed. Close
            // current connction and reopen new BLE listener
            reader.deactivate(sessionId, connectionId, PluginInterfaceSource.BLE_PERIPHERAL);

            // Try again to acticave interface
            if (!reader.activate(sessionId, connectionId, PluginInterfaceSource.BLE_PERIPHERAL)) {
               throw new InterfaceException(ErrorCode.ACTIVATE_INTERFACE_ERROR,
                     "Activation on BLE_PERIPHERAL failed");
            }
         }

         // Everything done, so set flag to true to indicate that the BLE peripheral is open
         activated = true;
      } else if (source == PluginInterfaceSource.BLE_CENTRAL) {
         // Open interface
         activated = reader.activate(sessionId, connectionId, PluginInterfaceSource.BLE_CENTRAL);
         // Same single retry as the peripheral branch, for BLE central.
         if (!activated) {
            // Connection is not opened. Either there is running another connection or something failed. Close
            // current connction and reopen new BLE listener
            reader.deactivate(sessionId, connectionId, PluginInterfaceSource.BLE_CENTRAL);

            // Try again to acticave interface
            if (!reader.activate(sessionId, connectionId, PluginInterfaceSource.BLE_CENTRAL)) {
               throw new InterfaceException(ErrorCode.ACTIVATE_INTERFACE_ERROR,
                     "Activation on BLE_CENTRAL failed");
            }
         }

         // Everything done, so set flag to true to indicate that the BLE central is open
         activated = true;
      } else if (source == PluginInterfaceSource.HCE) {
         // For HCE the precondition is checked before activating. If it fails, the active state is
         // queried and the interface deactivated, and only one recheck follows. The two results
         // before the recheck are not used.
         if (!reader.checkActivated(sessionId, connectionId, PluginInterfaceSource.HCE)) {
            // Deactivate if there is already an activation or close connection if corrupted situation happened
            reader.isHceActive(sessionId, connectionId, PluginInterfaceSource.HCE);
            reader.deactivate(sessionId, connectionId, PluginInterfaceSource.HCE);

            // Check again whether the HCE is activated
            if (!reader.checkActivated(sessionId, connectionId, PluginInterfaceSource.HCE)) {
               throw new InterfaceException(ErrorCode.ACTIVATE_INTERFACE_ERROR, "Activation on HCE interface failed");
            }
         }

         // Activate HCE
         activated = reader.activate(sessionId, connectionId, PluginInterfaceSource.HCE);
      } else {
         throw new InterfaceException(ErrorCode.ACTIVATE_INTERFACE_ERROR, "Unknown interface");
      }

      // Only the HCE branch can return false, when the final activate call is refused.
      return activated;
   }

   /**
    * Check if the given interface is supported.
    *
    * @param source {@link PluginInterfaceSource} interface to check
    * @return whether the given RfInterface exists
    */
   public boolean isInterfaceSupported(final PluginInterfaceSource source) {
      return reader.isInterfaceEnabled(source);
   }

   /**
    * Close currently all open interfaces and free internal resources
    *
    * @throws InterfaceException if closing the storage fails
    */
   public void close() throws InterfaceException {

      transport.clearAllCaches();

      // If closing the store fails, the finally block still empties the file cache, resets the
      // last response and stops the reader.
      try {
         transport.closeStore();
      } catch (final Exception e) {
         throw new InterfaceException(ErrorCode.GENERAL_ERROR, e.getLocalizedMessage());
      } finally {
         interfaceManager.clearFileCache();
         // An empty array rather than null keeps getLastResponse's clone from failing after close.
         interfaceManager.setLastResponse(new byte[0]);
         reader.stop();
      }
   }

   /**
    * Gets a command from the Plugin-SDK and stores it for further processing. This method
    * starts the whole communication for synchronous communication with the secure element.
    *
    * @param command        Command to be sent as byte base
    * @param handler        {@link KeyFormat} to which the command should be send
    * @param interfaceType The interface to which the command should be sent
    * @throws InterfaceException if the interface context is invalid or the command cannot be queued
    */
   public void sendCommand(final byte[] command, final KeyFormat handler, final PluginInterfaceSource interfaceType) throws InterfaceException {
      try {
         final ConnectionContext connctx = interfaceManager.getInterface(interfaceType);
         // The InterfaceException thrown here is not caught below; only ContextException is
         // translated.
         if (connctx == null) {
            throw new InterfaceException(ErrorCode.GENERAL_ERROR, "Invalid RfInterface");
         }

         // An empty command is silently dropped, and a null command fails on the length check.
         if (command.length > 0) {
            connctx.enqueueMessage(handler, command);
         }
      } catch (final ContextException ctxInvalid) {
         // The context's own error code is kept instead of GENERAL_ERROR.
         throw new InterfaceException(ctxInvalid.getCode(), ctxInvalid.getLocalizedMessage());
      }
   }

   /**
    * Sends the given interfaceData over the current open interface
    *
    * @param interfaceData Data to be send
    * @param sessionId     ID of the session to be used
    * @param iface         The interface to which the command should be sent
    * @throws InterfaceException If interface context is invalid or
    *                            communication over interface canoot be established
    */
   public void sendData(final byte[] interfaceData, final long sessionId, final PluginInterfaceSource iface) throws InterfaceException {
      try {
         final ConnectionContext connctx = interfaceManager.getInterface(iface);
         if (connctx == null) {
            throw new InterfaceException(ErrorCode.GENERAL_ERROR, "Invalid RfInterface");
         }

         // Empty payloads are dropped without error.
         if (interfaceData.length > 0) {
            connctx.enqueueGeneric(interfaceData);
         }
      } catch (final ContextException ctxInvalid) {
         throw new InterfaceException(ctxInvalid.getCode(), ctxInvalid.getLocalizedMessage());
      }
   }

   /**
    * Connects the reader according to the given connection settings
    *
    * @param settings opened connection settings
    * @param timeout  timeout in milliseconds
    * @throws InterfaceException when reader is not connected successfully
    */
   public void connectReader(final ReaderReport settings, final int timeout) throws InterfaceException {
      // A false result from the router is the only failure signal, reported as GENERAL_ERROR.
      if (!reader.sendFrame(settings, timeout)) {
         throw new InterfaceException(ErrorCode.GENERAL_ERROR, "Error while connecting to Reader");
      }
   }
}
