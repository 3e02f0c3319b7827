package com.telmerex.mobile.sdk.lcconnection;

import com.telmerex.mobile.sdk.config.AddressingMode2;
import com.telmerex.mobile.sdk.config.ErrorCode;
import com.telmerex.mobile.sdk.config.KeyFormat;
import com.telmerex.mobile.sdk.config.PluginInterfaceSource;
import com.telmerex.mobile.sdk.crypto2.CryptoException;
import com.telmerex.mobile.sdk.model2.FileIdentifier;
import com.telmerex.mobile.sdk.securechannel.SecureChannel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Connection state, pending commands and message queues of one interface of the Lc service
 */
public class ConnectionContext {


   /**
    * Equality and hash code depend on this field alone, so two contexts for the same interface
    * type compare equal whatever their other state.
    */
   private final PluginInterfaceSource type ;
   /**
    * Guards state, notified, busy, queued, queuedSince, handler, pendingCommands and
    * lastActivityTime. The other flags, sequence, header, sessionId, uuid and connectionState are
    * read and written without it.
    */
   private final Object lock;
   private long sessionId;
   private UUID uuid;
   private AddressingMode2 connectionState ;
   private boolean pendingAnswer;
   private boolean paused;
   private SecureChannel decoder = null ;

   /**
    * Each interface has three queues. The plain and encrypted ones are picked by KeyFormat in
    * enqueueMessage and pollMessage; the third is the general queue used by enqueueGeneric and
    * pollResponse. The LC interface has none, and every queue refuses new entries once it holds
    * 5000.
    */
   private final Queue blePeripheralPlainQueue;
   private final Queue blePeripheralEncryptedQueue;
   private final Queue blePeripheralQueue ;
   private final Queue bleCentralPlainQueue;
   private final Queue bleCentralEncryptedQueue;
   private final Queue bleCentralQueue ;
   private final Queue hcePlainQueue;
   private final Queue hceEncryptedQueue;
   private final Queue hceQueue ;


   private final ByteArrayOutputStream tagBuffer;

   private boolean responseReady ;
   private LinkedList pendingCommands;
   private boolean closing;
   private boolean busy;
   private boolean notified;
   private boolean queued;
   private long queuedSince ; // timestamp when this context was queued for processing
   private int sequence ;
   private byte[] header ; // four header bytes
   private com.telmerex.mobile.sdk.manager.CommandDispatcher.LcState state ;
   private boolean aborted;

   private com.telmerex.mobile.sdk.manager.CommandDispatcher.KeyType handler;

   private long lastActivityTime;

   /**
    * Constructor
    * @param type type of interface this context is bound to
    * @throws CryptoException
    */
   public ConnectionContext(PluginInterfaceSource type) throws CryptoException {

      this.type = type ;
      this.lock = new Object();
      this.sessionId = 0;
      this.uuid = new UUID(0,0);
      this.connectionState = AddressingMode2.Unknown;

      this.pendingAnswer = false ;
      this.paused = false ;

      this.decoder = new SecureChannel();

      this.blePeripheralPlainQueue = new ConcurrentLinkedQueue<>();
      this.blePeripheralEncryptedQueue = new ConcurrentLinkedQueue<>();
      this.blePeripheralQueue = new ConcurrentLinkedQueue<>();
      this.bleCentralPlainQueue = new ConcurrentLinkedQueue<>();
      this.bleCentralEncryptedQueue = new ConcurrentLinkedQueue<>();
      this.bleCentralQueue = new ConcurrentLinkedQueue<>();
      this.hcePlainQueue = new ConcurrentLinkedQueue<>();
      this.hceEncryptedQueue = new ConcurrentLinkedQueue<>();
      this.hceQueue = new ConcurrentLinkedQueue<>();

      // The 200 bytes are only the starting capacity. The stream grows, and appendTagBuffer caps
      // it at 5 KiB.
      this.tagBuffer = new ByteArrayOutputStream(200);
      this.responseReady = false ;
      this.aborted = false;
      // Runs last so that every queue and the tag buffer already exist when reset clears them.
      this.reset();
   }


   /**
    * Reset this context; clear all data & set initial state;
    */
   public void reset() {

      // Goes through applyState, which also clears notified and busy under the lock.
      this.setState(com.telmerex.mobile.sdk.manager.CommandDispatcher.LcState.eLC_State_ready);

      if (this.decoder != null)
         this.decoder.reset();

      if (this.blePeripheralPlainQueue != null)
         this.blePeripheralPlainQueue.clear();
      if (this.blePeripheralEncryptedQueue != null)
         this.blePeripheralEncryptedQueue.clear();
      if (this.blePeripheralQueue != null)
         this.blePeripheralQueue.clear();

      if (this.bleCentralPlainQueue != null)
         this.bleCentralPlainQueue.clear();
      if (this.bleCentralEncryptedQueue != null)
         this.bleCentralEncryptedQueue.clear();
      if (this.bleCentralQueue != null)
         this.bleCentralQueue.clear();

      if (this.hcePlainQueue != null)
         this.hcePlainQueue.clear();
      if (this.hceEncryptedQueue != null)
         this.hceEncryptedQueue.clear();
      if (this.hceQueue != null)
         this.hceQueue.clear();

      if (this.tagBuffer != null)
         this.tagBuffer.reset();

      // The list is replaced rather than cleared, so a list obtained earlier from
      // getPendingCommands keeps its entries but is no longer this context's list.
      this.pendingCommands = new LinkedList() ;
      this.closing = false;
      this.busy = false;
      this.notified = false;
      this.queued = false;
      this.queuedSince = 0;
      this.sequence = 0;
      this.header = null;
      this.state = com.telmerex.mobile.sdk.manager.CommandDispatcher.LcState.eLC_State_ready;
      this.responseReady = false ;
      this.aborted = false;
      this.lastActivityTime = 0;
   }


   /**
    * Clear the general queues of the BLE peripheral and HCE interfaces
    */
   public void clearQueues() {
      // Only the BLE peripheral and HCE general queues are cleared. The BLE central general queue
      // and all plain and encrypted queues keep their messages.
      synchronized (lock) {
         this.blePeripheralQueue.clear();
         this.hceQueue.clear();
      }
   }

   /**
    * Clear tag buffer
    */
   public void resetTagBuffer() {
      synchronized (lock) {
         this.tagBuffer.reset();
      }
   }

   /**
    * Update timestamp when last activity occurred in this connection
    */
   public void updateLastActivity() {
      synchronized (lock) {
         this.lastActivityTime = System.currentTimeMillis();
      }
   }

   /**
    * pause this context
    */
   public void pause() {
      this.paused = true;
   }

   /**
    * resume processing in this context
    */
   public void resume() {
      this.paused = false;
   }


   /**
    * mark this context as notified
    */
   public void markNotified() {
      synchronized (lock) {
         this.notified = true;
      }
   }


   @Override
   public boolean equals(Object o) {
      // Equal means same class and same interface type, matching hashCode.
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      return sameTypeAs(o);
   }

   /**
    * @return session ID for this connection,
    */
   public long getSessionId() {
      return sessionId;
   }

   /**
    * @return connection state of this session
    */
   public AddressingMode2 getConnectionState() {
      return connectionState;
   }

   /**
    * @return timestamp when context was queued
    */
   public long getQueuedSince() {
      synchronized (lock) {
         return queuedSince;
      }
   }

   @Override
   public int hashCode() {
      // Uses only type, so it stays consistent with equals.
      return 31 * type.hashCode();
   }


   /**
    * Get secure channel instance
    * @return decoder instance
    */
   public SecureChannel getDecoder() {
      synchronized (lock) {
         return decoder;
      }
   }

   /**
    * Get key handler
    * @return key object
    */
   public com.telmerex.mobile.sdk.manager.CommandDispatcher.KeyType getHandler() {
      synchronized (lock) {
         return handler;
      }
   }

   /**
    * @return current protocol state of this session
    */
   public com.telmerex.mobile.sdk.manager.CommandDispatcher.LcState getState() {
      synchronized (lock) {
         return state;
      }
   }

   /**
    * @return interface type of this context
    */
   public PluginInterfaceSource getType() {
      return type;
   }

   /**
    * @return ms since last recorded activity in this session
    */
   public long getElapsedSinceActivity() {
      synchronized (lock) {
         // While no activity has been recorded, lastActivityTime is 0 and this returns the full
         // current epoch time. isInProgress therefore treats a fresh busy context as idle for more
         // than a second.
         return System.currentTimeMillis() - this.lastActivityTime;
      }
   }

   /**
    * Fetch next message from the general queue of this context's interface
    * @return message from queue, or an empty array when there is none
    */
   public byte[] pollResponse() {

      // The LC interface and an empty queue both yield an empty array, so an empty result does not
      // say which case applied.
      switch (this.getType()) {
         case LC:
            break;
         case BLE_PERIPHERAL: {
            Queue relevant = blePeripheralQueue;

            if (relevant.isEmpty()) {
               return new byte[0];
            }
            else {
               return (byte[]) relevant.remove();
            }
         }
         case BLE_CENTRAL:
         {
            Queue relevant = bleCentralQueue;

            if (relevant.isEmpty()) {
               return new byte[0];
            } else {
               return (byte[]) relevant.remove();
            }
         }
         case HCE:
         {
            Queue relevant = hceQueue;

            if (relevant.isEmpty()) {
               return new byte[0];
            } else {
               return (byte[]) relevant.remove();
            }
         }
      }

      return new byte[0];
   }

   /**
    * Get tag buffer as byte array
    * @return tag buffer
    */
   public byte[] getTagBufferBytes() {
      // Returns a copy, so later appends do not change an array already handed out.
      return this.tagBuffer.toByteArray();
   }

   /**
    * @return true when context is ready to send a response
    */
   public boolean isResponseReady() {
      return responseReady ;
   }

   /**
    * return whether this context expects an answer
    * @return true/false
    */
   public boolean isPendingAnswer() {
      return pendingAnswer;
   }

   /**
    * is the linked connection closing?
    * @return true/false
    */
   public boolean isClosing() {
      return closing;
   }

   /**
    * get sequence nr to start with
    * @return sequence
    */
   public int getSequence() {
      return sequence;
   }

   /**
    * @return interface ID
    */
   public UUID getUuid() {
      return uuid;
   }

   @Override
   public String toString() {
      String name;
      switch (type) {
         case BLE_PERIPHERAL:
            name = "BLE Peripheral";
            break;
         case BLE_CENTRAL:
            name = "BLE Central";
            break;
         case HCE:
            name = "HCE";
            break;
         case LC:
            name = "LC";
            break;
         default:
            name = "Unknown";
            break;
      }

      StringBuilder builder = new StringBuilder();
      builder.append(String.format(Locale.getDefault(), "Connection Context with interface: %s, pending answer:%s ",
              name, Boolean.valueOf(pendingAnswer)));
      // The number printed as the ticket is the queuedSince timestamp in milliseconds.
      if (this.isQueued()) {
         builder.append(String.format(Locale.getDefault(), " context is queued, with ticket nr %d ",
                 Long.valueOf(this.getQueuedSince())));
      }
      return builder.toString();
   }

   /**
    * Get next pending command
    * @return command from head of list, or null when empty
    */
   public FileIdentifier getFirstPendingCommand() {
      synchronized (lock) {
         // Returns the head without removing it.
         if (this.pendingCommands.size() > 0) {
            return (FileIdentifier) this.pendingCommands.getFirst();
         }
         else {
            return null;
         }
      }
   }

   /**
    * Get pending command queue
    * @return queue
    */
   public LinkedList getPendingCommands() {
      synchronized (lock) {
         // Returns the live list, so callers' changes alter this context until reset,
         // setPendingCommands or prependCommand replaces it.
         return this.pendingCommands;
      }
   }

   /**
    * is context paused?
    * @return true when context is paused
    */
   public boolean isPaused() {
      return this.paused;
   }

   /**
    * @return true when context is in queue for processing
    */
   public boolean isQueued() {
      synchronized (lock) {
         return this.queued;
      }
   }

   /**
    * Return true when state is busy (state is different from eLC_State_file_selected && eLC_State_ready
    * @return busy state
    */
   public boolean isStateBusy() {
      synchronized (lock) {
         // Any state other than file_selected or ready counts as busy.
         return (this.state != com.telmerex.mobile.sdk.manager.CommandDispatcher.LcState.eLC_State_file_selected &&
                 this.state != com.telmerex.mobile.sdk.manager.CommandDispatcher.LcState.eLC_State_ready)
                 ;
      }
   }

   /**
    * Return whether this context has been notified
    * @return true/false
    */
   public boolean isNotified() {
      synchronized (lock) {
         return this.notified;
      }
   }

   /**
    * flag whether the context is busy (in progress)
    * @return false when not busy
    */
   public boolean isBusy() {
      synchronized (lock) {
         return busy;
      }
   }

   /**
    * @return true when this context is not bound to the LC interface
    */
   public boolean isNonLcInterface() {
      return !type.equals(PluginInterfaceSource.LC);
   }

   /**
    * For non-LC interfaces: whether the protocol state is busy; the busy flag is set once the
    * interface has been idle for more than a second, cleared otherwise.
    * For the LC interface: whether an answer is pending.
    * @return true while processing is in progress
    */
   public boolean isInProgress() {
      // Example: in a busy state with last activity 1500 ms ago, busy is set and true is returned.
      // At 400 ms, busy is cleared and true is still returned. In ready or file_selected, busy is
      // left untouched and false is returned.
      if (this.isNonLcInterface()) {
         boolean stateBusy = this.isStateBusy();
         if (stateBusy) {
            if (this.getElapsedSinceActivity() > 1000L) {
               this.setBusy(true);
               return stateBusy;
            }
            this.setBusy(false);
         }
         return stateBusy;
      }
      return this.isPendingAnswer();
   }



   /**
    * set response ready flag for this context
    * @param flag
    */
   public void setResponseReady(boolean flag) {
      this.responseReady = flag;
   }

   public void setPendingAnswer(boolean pendingAnswer) {
      this.pendingAnswer = pendingAnswer;
   }

   public void setClosing(boolean closing) {
      this.closing = closing;
   }


   /**
    * Replace pending list by a copy of the given list
    * @param pendingCommands
    */
   public void setPendingCommands(LinkedList pendingCommands) {
      synchronized (lock) {
         this.pendingCommands = new LinkedList() ;
         // Copies the entries into a fresh list, so the caller's list is not kept. A null argument
         // throws NullPointerException from addAll.
         this.pendingCommands.addAll(pendingCommands);
      }
   }

   public void setBusy(boolean busy) {
      synchronized (lock) {
         this.busy = busy;
      }
   }

   /**
    * Set state of connection, reset notification & busy flags
    * @param state
    */
   public void applyState(com.telmerex.mobile.sdk.manager.CommandDispatcher.LcState state) {
      synchronized (lock) {
         // Every call clears notified and busy, even when the state does not change.
         this.state = state;
         this.notified = false;

         this.busy = false;
      }
   }

   /**
    * replace pending list by a list holding only the given file
    * @param fileId file to set as first pending command
    */
   public void prependCommand(FileIdentifier fileId) {
      synchronized (lock) {
         // All previously pending commands are dropped; afterwards the list holds only fileId.
         this.pendingCommands = new LinkedList() ;
         this.pendingCommands.addFirst(fileId);
      }
   }

   /**
    * set initial sequence number for this context
    * @param sequence
    */
   public void setSequence(int sequence) {
      this.sequence = sequence;
   }

   /**
    * store four header bytes
    */
   public void setHeader(byte b, byte b1, byte b2, byte b3) {
      // A new array on every call. The field is null until the first call and again after reset.
      this.header = new byte[4] ;
      this.header[0] = b;
      this.header[1] = b1;
      this.header[2] = b2;
      this.header[3] = b3;
   }


   /**
    * queue outbound message in the general queue of this context's interface
    * @param msg
    */
   public void enqueueGeneric(byte[] msg) throws ContextException {
      Queue relevant = null;

      // For the LC interface there is no general queue and the message is silently dropped.
      relevant = this.selectGeneralQueue(this.getType());

      if (relevant != null) {

         // At 5000 queued messages the new one is refused and the queue is left unchanged.
         if (relevant.size() >= 5000) {
            throw new ContextException(ErrorCode.LC_SERVICE0_QUEUE_FULL, "Queue full..current queue size: " + relevant.size());
         }

         relevant.add(msg);
      }
   }

   public void setSessionId(long sessionId) {
      this.sessionId = sessionId;
   }

   public void setUuid(UUID uuid) {
      this.uuid = uuid;
   }

   public void setConnectionState(AddressingMode2 connectionState) {
      this.connectionState = connectionState;
   }

   /**
    * flag Context as queued
    * @param queued true when context is queued
    */
   public void setQueued(boolean queued) {
      synchronized (lock) {
         this.queued = queued;
         if (queued) {
            // Wall-clock milliseconds, reported back by getQueuedSince. A value of 0 means not
            // queued.
            queuedSince = System.currentTimeMillis();
         } else {
            this.queuedSince = 0;
         }
      }
   }

   /**
    * set state
    */
   public void setState(com.telmerex.mobile.sdk.manager.CommandDispatcher.LcState state) {
      // Same effect as applyState, including clearing notified and busy.
      this.applyState(state);
   }

   /**
    * Set keyhandler of this context
    *
    */
   public void setHandler(com.telmerex.mobile.sdk.manager.CommandDispatcher.KeyType handler) {
      synchronized (lock) {
         this.handler = handler;
      }
   }

   /**
    * Fetch message from queue, according to the requested KeyFormat
    * @param secure requested encryption level of msg to dispatch
    * @return stored message (encrypted / plain,...)
    */
   public byte[] pollMessage(KeyFormat secure) {

      // The LC interface, or a KeyFormat other than PLAIN and ENCRYPTED_MACED_FILE_KEYS, has no
      // queue and yields an empty array.
      Queue<byte[]> relevant = this.selectQueue(this.getType(), secure) ;
      if (relevant == null) {
         return new byte[0];
      } else {
         if (relevant.isEmpty()) {
            return new byte[0] ;
         } else {
            return (byte[]) relevant.remove();
         }
      }
   }

   /**
    * Queue outbound message according to the requested KeyFormat
    * @param secure
    * @param msg
    * @throws ContextException
    */
   public void enqueueMessage(KeyFormat secure, byte[] msg) throws ContextException {

      // With no matching queue, the message is silently dropped.
      Queue<byte[]> relevant = this.selectQueue(this.getType(), secure);
      if (relevant != null) {

         if (relevant.size() >= 5000) {

            throw new ContextException(ErrorCode.LC_MESSAGE_QUEUE_FULL, "Queue full..current queue size: " + relevant.size());
         }

         relevant.add(msg);
      }
   }

   /**
    * add raw data to tag buffer
    * @param data to add
    */
   public void appendTagBuffer(byte[] data) throws ContextException {
      try {
         this.tagBuffer.write(data) ;
      }
      catch (IOException ex) {
          // Clearing on failure ensures no partially written data remains.
          tagBuffer.reset();
         throw new ContextException(ErrorCode.GENERAL_ERROR, "Error when writing to Tag 1 buffer, " + ex.toString()) ;
      }

      // The limit is checked after writing, so up to 5120 bytes are kept. Example: 5000 bytes held
      // plus 200 appended makes 5200, which clears everything, earlier data included, and throws.
      if (this.tagBuffer.size() > 5*1024) {
         this.tagBuffer.reset();
         throw new ContextException(ErrorCode.GENERAL_ERROR, "Lc Service Tag 1 buffer full") ;
      }
   }


   /**
    * @param operation interface type
    * @param secure key format of the message
    * @return matching queue, or null
    */
   private Queue selectQueue(PluginInterfaceSource operation, KeyFormat secure)
   {
      Queue relevant = null;

      // Only these two key formats map to a queue.
      if (secure == KeyFormat.PLAIN) {

         switch (operation) {

            case LC:
               break ;
            case BLE_PERIPHERAL:{
               relevant = blePeripheralPlainQueue;
               break;
            }
            case BLE_CENTRAL: {
               relevant = bleCentralPlainQueue;
               break;
            }
            case HCE: {
               relevant = hcePlainQueue;
               break;
            }
            default:
               relevant = null;
         }
      }
      else if (secure == KeyFormat.ENCRYPTED_MACED_FILE_KEYS) {

         switch (operation) {
            case LC:
               break;
            case BLE_PERIPHERAL: {
               relevant = blePeripheralEncryptedQueue;
               break;
            }
            case BLE_CENTRAL: {
               relevant = bleCentralEncryptedQueue;
               break;
            }
            case HCE: {
               relevant = hceEncryptedQueue;
               break;
            }
            default:
               relevant = null;
         }
      }
      else {
         // unknown...do not queue
         relevant = null;
      }

      return relevant ;
   }

   /**
    * select general queue
    *
    * @param operation interface type
    * @return selected queue, or null
    */
   private Queue selectGeneralQueue(PluginInterfaceSource operation) {
      Queue relevant = null;

      switch (operation) {
         case LC:
            break;
         case BLE_PERIPHERAL: {
            relevant = blePeripheralQueue;
            break ;
         }
         case BLE_CENTRAL: {
            relevant = bleCentralQueue;
            break;
         }
         case HCE: {
            relevant = hceQueue;
            break;
         }
         default :
            relevant = null;
      }

      return relevant ;
   }

   private boolean sameTypeAs(Object o) {
      if (this == o) return true;
      // Interface types are enum constants, so == compares them.
      return o != null && this.getClass() == o.getClass() && this.getType() == ((com.telmerex.mobile.sdk.lcconnection.ConnectionContext) o).getType();

   }
}
