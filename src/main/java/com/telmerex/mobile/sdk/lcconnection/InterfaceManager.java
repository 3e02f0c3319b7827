package com.telmerex.mobile.sdk.lcconnection;

import com.telmerex.mobile.sdk.config.PluginInterfaceSource;
import com.telmerex.mobile.sdk.config.ReaderSettings;
import com.telmerex.mobile.sdk.crypto2.CryptoException;
import com.telmerex.mobile.sdk.model2.FileIdentifier;
import com.telmerex.mobile.sdk.manager.CommandDispatcher.KeyType;
import com.telmerex.mobile.sdk.manager.CommandDispatcher.LcState;
import com.telmerex.mobile.sdk.file2.FileAccessException;

import java.util.Collection;
import java.util.HashMap;
import java.util.UUID;

/**
 * Keeps copies of the last command and response, one ConnectionContext per interface, and a file
 * cache mapping FileIdentifier to ReaderSettings.
 */
public class InterfaceManager {
   // byte[] array representation of responses
   private byte[] lastCommand;
   private byte[] lastResponse;
   // Interface hash map to store and query information
   private final HashMap interfaces;
   // This hash map maps file ids to the corresponding filedata
   private final HashMap fileCache;
   /**
    * Both locks are static, so every InterfaceManager instance shares the same monitors. stateLock
    * guards the access and abort flags; interfaceLock guards work on the contexts.
    */
   private static final Object stateLock = new Object();
   private static final Object interfaceLock = new Object();
   private boolean readLocked;
   private boolean writeLocked;
   private boolean abortRequested;

   /**
    * Initializes the necessary default values
    *
    * @throws CryptoException if a connection context cannot be created
    */
   public InterfaceManager() throws CryptoException {
      lastCommand = new byte[0];
      lastResponse = new byte[0];
      // The set of contexts is fixed at four; getInterface returns null for any other source.
      interfaces = new HashMap(4);
      fileCache = new HashMap();
      interfaces.put(PluginInterfaceSource.LC, new ConnectionContext(PluginInterfaceSource.LC));
      interfaces.put(PluginInterfaceSource.BLE_PERIPHERAL,
            new ConnectionContext(PluginInterfaceSource.BLE_PERIPHERAL));
      interfaces.put(PluginInterfaceSource.BLE_CENTRAL, new ConnectionContext(PluginInterfaceSource.BLE_CENTRAL));
      interfaces.put(PluginInterfaceSource.HCE, new ConnectionContext(PluginInterfaceSource.HCE));
      readLocked = false;
      writeLocked = false;
      abortRequested = false;
   }

   /**
    * Stores the given byte response and clones it
    *
    * @param response the response to store
    */
   public void setLastResponse(byte[] response) {
      lastResponse = response.clone();
   }

   /**
    * Stores the given byte command and clones it
    *
    * @param command the command to store
    */
   public void setLastCommand(byte[] command) {
      lastCommand = command.clone();
   }

   /**
    * Returns whether the manager is in a busy state or not
    *
    * @return {@code true} if the interface manager is not locked
    * @throws FileAccessException if the interface manager is locked
    */
   public boolean checkNotBusy() throws FileAccessException {
      boolean isBusy;
      synchronized (stateLock) {
         isBusy = writeLocked || readLocked;
      }

      // Busy is signalled by the exception, so this method never returns false.
      if (isBusy) {
         throw new FileAccessException("Concurrent file access");
      } else {
         return true;
      }
   }

   /**
    * Returns a clone of the last command
    *
    * @return {@link InterfaceManager#lastCommand} cloned
    */
   public byte[] getLastCommand() {
      return lastCommand.clone();
   }

   /**
    * Clears all the stored file information
    */
   public void clearFileCache() {
      fileCache.clear();
   }

   /**
    * Resets stored access information
    */
   public void resetAccessFlags() {
      synchronized (stateLock) {
         writeLocked = false;
         readLocked = false;
      }
   }

   /**
    * Sets that there is access to interface
    *
    * @return {@code false} if there is no access to the interface within 20 trials and 10ms sleep each
    * {@code true} otherwise
    */
   public boolean acquireAccess() {
      // Without an abort request, write access is taken at once. Otherwise readLocked is set and
      // the check repeats every 10 ms. False comes once trials exceeds 20, i.e. after 21 sleeps or
      // about 210 ms, and readLocked then stays set until resetAccessFlags. An interrupted sleep
      // skips the increment, so it does not count as a trial.
      int trials = 0;
      while (true) {
         synchronized (stateLock) {
            if (!abortRequested) {
               writeLocked = true;
               return true;
            }
            readLocked = true;
         }
         try {
            Thread.sleep(10);

            if (++trials > 20) {
               return false;
            }
         } catch (final InterruptedException ignore) {
         }
      }
   }

   /**
    * Returns {@link ConnectionContext} associated with given interface
    *
    * @param interfaceSource The interface for which the {@link ConnectionContext} is requested
    * @return {@link ConnectionContext} associated with given interface
    */
   public ConnectionContext getInterface(final PluginInterfaceSource interfaceSource) {
      synchronized (interfaceLock) {
         return (ConnectionContext) interfaces.get(interfaceSource);
      }
   }

   /**
    * Returns a clone of the last response
    *
    * @return {@link InterfaceManager#lastResponse} cloned
    */
   public byte[] getLastResponse() {
      return lastResponse.clone();
   }

   /**
    * Remove information of the given {@link FileIdentifier} fileId from the cache. This only removes the information
    * from the cache not from the storage. The file in the storage can still exist.
    *
    * @param fileIdentifier The file to remove from the cache
    */
   public void removeFile(final FileIdentifier fileIdentifier) {
      fileCache.remove(fileIdentifier);
   }

   /**
    * Get the {@link ReaderSettings} for the given {@link FileIdentifier} file from the cache
    *
    * @param fileIdentifier File to receive from the cache
    * @return The {@link ReaderSettings} or {@code null} if not in the cache
    */
   public ReaderSettings getFile(final FileIdentifier fileIdentifier) {
      if (fileCache.containsKey(fileIdentifier)) {
         return (ReaderSettings) fileCache.get(fileIdentifier);
      }

      return null;
   }

   /**
    * Trys to unlock given interface for communication
    *
    * @param interfaceSource The interface that should be unlocked
    * @param userId          User ID of the desired connection steal
    * @return {@code true} if the interface was released successfully. Otherwise {@code false}
    */
   public boolean releaseInterface(final PluginInterfaceSource interfaceSource, final UUID userId) {
      synchronized (interfaceLock) {
         // The nested lock in getInterface is the same monitor, and Java monitors are reentrant,
         // so this does not block.
         final ConnectionContext ctx = getInterface(interfaceSource);
         if (ctx == null) {
            return false;
         }

         // Only a paused context owned by userId is resumed and reset; an unpaused context yields
         // false.
         if (ctx.isPaused()) {
            if (!ctx.getUuid().equals(userId)) {
               return false;
            }

            ctx.resume();
            ctx.reset();
            return true;
         }

         return false;
      }
   }

   /**
    * Tries to activate a suspended link
    *
    * @param ctx    Context to be activated
    * @param userId {@link UUID} of the desired connection steal
    * @return {@code false} if {@code ctx} is null or has no {@link UUID} assigned or if it is paused and the
    * {@link UUID} of ctx does not equal {@code userId}. Otherwise {@code true}
    */
   public boolean claimInterface(final ConnectionContext ctx, final UUID userId) {
      if (ctx == null) {
         return false;
      }

      synchronized (interfaceLock) {
         // A context with no owner UUID cannot be claimed.
         if (ctx.getUuid() == null) {
            return false;
         }

         // A paused context counts as claimed only for its current owner.
         if (ctx.isPaused()) {
            // Link is currently occupied. Check if the ctx's link is the desired one
            if (ctx.getUuid().equals(userId)) {
               return true;
            } else {
               return false;
            }
         }

         // Interface has to be claimed, so set UUID and pause interface until it's resumed (previously suspended)
         ctx.setUuid(userId);
         ctx.pause();

         return true;
      }
   }

   /**
    * Polling method that waits a specific time for an interface to be activated
    *
    * @param ctx                Context to be activated
    * @param asyncActionTimeout Timeout duration for asynchronous action
    * @return {@code true} if the given connection context can be activated.
    * Otherwise {@code false}
    */
   public boolean waitForInterface(final ConnectionContext ctx, final double asyncActionTimeout) {
      // Set timestamp to get elapsed time
      final long startTimestamp = System.currentTimeMillis();
      // Wait infinitely if timeout equals 0.0
      final boolean infiniteWait = asyncActionTimeout == 0.0;

      // Check if the interface can be activated
      boolean success = canActivate(ctx);
      // The queued flag and its time let canActivate give priority to whichever context started
      // waiting first.
      if (!success) {
         // Set state to queued and
         // wait for right moment to activate the interface
         ctx.setQueued(true);
      }

      // Check periodically if the interface can be
      // activated and return if it can
      while (!success) {
         try {
            // The poll runs every 200 ms, and interrupts are swallowed rather than ending the
            // wait.
            Thread.sleep(200);
         } catch (final InterruptedException ignore) {
         }

         // Check for timeout
         final long timeoutMs = (long) (asyncActionTimeout * 1000.0);
         final long usedTimeMs = System.currentTimeMillis() - startTimestamp;
         if (usedTimeMs > timeoutMs && !infiniteWait) {
            break;
         }

         success = canActivate(ctx);
      }

      // The queued flag is cleared on both success and timeout, so a context does not stay queued
      // after the wait.
      if (ctx.isQueued()) {
         ctx.setQueued(false);
      }

      return success;
   }

   /**
    * Sets that the communication has been aborted
    *
    * @param aborted {@code true} if the communication has been aborted. Otherwise {@code false}
    */
   public void setAbortRequested(final boolean aborted) {
      // While set, acquireAccess keeps polling instead of taking write access.
      synchronized (stateLock) {
         abortRequested = aborted;
      }
   }

   /**
    * Add information of the given {@link FileIdentifier} fileId to the cache. If the given fileId already is
    * in the cache the information is overwritten.
    *
    * @param fileId     The {@link FileIdentifier} that has to be associated with the {@link ReaderSettings}.
    * @param silent     Flag if file should be silent or not
    * @param secure     Flag if file is secure or not
    * @param persistent Flag if file is persistent or not
    */
   public void addFile(final FileIdentifier fileId, final boolean silent, final boolean secure, final boolean persistent) {
      final ReaderSettings ctx = new ReaderSettings(fileId, silent, secure, persistent, true);
      fileCache.put(fileId, ctx);
   }

   /**
    * Returns the silent file if there is one
    *
    * @return Silent file or {@code null} if no silent file is stored
    */
   public ReaderSettings findActiveFile() {
      final Collection files = fileCache.values();

      // HashMap order is unspecified, so with several silent files, which one is returned is not
      // defined.
      for (final Object file1 : files) {
         final ReaderSettings file = (ReaderSettings) file1;
         if (file.isSilent()) {
            return file;
         }
      }

      return null;
   }

   /**
    * Find the secure element file with the given file nr.
    *
    * @param filenr File nr to search for
    * @return File or {@code null} if no file with the given number is in the cache
    */
   public ReaderSettings findFileByNumber(final long filenr) {
      final Collection files = fileCache.values();

      for (final Object file1 : files) {
         final ReaderSettings file = (ReaderSettings) file1;
         // A match must be secure and have a priority project id equal to filenr.
         if (file.isSecure() && file.getPriority().getProjectId() == filenr) {
            return file;
         }
      }

      return null;
   }

   /**
    * Iterate over the interface-context hashmap and set an interface true for ready handling if
    * the interface is marked as busy and the given file is the first element in the pending command list
    *
    * @param file The file to search for
    */
   public void setInterfaceReady(final FileIdentifier file) {
      synchronized (interfaceLock) {
         final Collection pendingInterfaces = this.interfaces.values();
         for (final Object pendingInterface : pendingInterfaces) {
            final ConnectionContext connctx = (ConnectionContext) pendingInterface;
            // Only busy contexts whose first pending command is this file become ready. A null
            // file fails here.
            if (connctx.isStateBusy() && file.equals(connctx.getFirstPendingCommand())) {
               connctx.applyState(LcState.eLC_State_ready);
            }
         }
      }
   }

   /**
    * Check if the given context can be activated, i.e. no other interface whose first pending command is one of
    * the context's pending commands blocks it. Blocking interfaces that are busy are reset.
    *
    * @param ctx Context to check if the interface can be activated
    * @return True if the interface can be activated otherwise false
    */
   private boolean canActivate(final ConnectionContext ctx) {
      synchronized (interfaceLock) {
         if (ctx == null) {
            return false;
         }
         final Collection interfaceIt = interfaces.values();
         for (final Object interfaceOb : interfaceIt) {
            final ConnectionContext iter = (ConnectionContext) interfaceOb;
            // A context never blocks itself.
            if (iter.equals(ctx)) {
               continue;
            }
            // Only interfaces whose first pending command also appears in ctx's pending list can
            // block it.
            if (!ctx.getPendingCommands().contains(iter.getFirstPendingCommand())) {
               continue;
            }
            if (!iter.isInProgress()) {
               continue;
            }

            // Between queued contexts the earlier queue time wins, and equal times do not block.
            // An unqueued ctx always yields to a queued one.
            if (iter.isQueued()) {
               if (!ctx.isQueued()) {
                  return false;
               }
               if (ctx.getQueuedSince() > iter.getQueuedSince()) {
                  return false;
               }
               continue;
            }
            // Two read-only handlers may run together.
            if (iter.getHandler() == KeyType.eLC_KeyType_RO && ctx.getHandler() == KeyType.eLC_KeyType_RO) {
               continue;
            }
            // An in-progress blocker that is not busy cannot be displaced.
            if (!iter.isBusy()) {
               return false;
            }

            // A busy blocker is reset and notified so ctx can proceed. Resets done here are not
            // undone if a later interface in the loop returns false.
            iter.reset();
            iter.markNotified();
         }

         return true;
      }
   }
}
