/*
 * Writes a block of decrypted data into the file selected by an earlier authenticate command. It
 * checks the length window and requires a read-write or write-only authenticated state. It then
 * decrypts the data, verifies the MAC, opens the pending file and checks access and bounds before
 * writing and notifying the listener. Success returns [10, 8, 0] plus a MAC, and failure returns
 * [2, 8, code] inside the thrown TransportException; the access flags are reset on both paths.
 */
package com.telmerex.mobile.sdk.securechannel;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import com.telmerex.mobile.sdk.errors.ByteUtils2;
import com.telmerex.mobile.sdk.lcconnection.ConnectionContext;
import com.telmerex.mobile.sdk.lcconnection.InterfaceManager;
import com.telmerex.mobile.sdk.manager.CommandDispatcher;
import com.telmerex.mobile.sdk.manager.TransportException;
import com.telmerex.mobile.sdk.model2.FileIdentifier;
import com.telmerex.mobile.sdk.file2.FileObjectManager;
import com.telmerex.mobile.sdk.file2.FileOperationException;
import com.telmerex.mobile.sdk.file2.StorageFile;
import com.telmerex.mobile.sdk.reader.TransferListener;

public class UpdateBinaryCommand extends CommandValidator {
   public byte[] buildUpdateBinaryResponse(byte[] command, FileObjectManager fileManager, InterfaceManager interfaceManager, TransferListener listener, ConnectionContext context) throws TransportException {
      int length = command[0] & 255;
      ByteArrayOutputStream response = new ByteArrayOutputStream(10);
      byte code = 1;
      try {
         this.checkIndexRange(30, 238, length, command.length);
         CommandDispatcher.LcState state = context.getState();
         if(state != CommandDispatcher.LcState.eLC_State_file_rw_authenticated && state != CommandDispatcher.LcState.eLC_State_file_wo_authenticated) {
            if(context.isNotified()) {
               // An unauthenticated state reports -128 if the context is notified, and 4
               // otherwise.
               throw new TransportException(((byte)-128));
            }

            throw new TransportException(((byte)4));
         }

         // Bytes 2..5 carry the write offset and byte 6 carries the data length, which must be
         // between 16 and 224.
         int offset = ByteUtils2.bytesToInt(Arrays.copyOfRange(command, 2, 6));
         int dataLength = command[6] & 255;
         if(dataLength > 224 || dataLength < 16) {
            throw new TransportException(((byte)3));
         }

         // The declared length minus 14 must equal the data length: for example, a declared 30
         // leaves 16.
         length -= 14;
         this.checkEquals(dataLength, length);
         byte[] encrypted = new byte[dataLength];
         System.arraycopy(command, 7, encrypted, 0, dataLength);
         byte[] data = context.getDecoder().decryptChained(encrypted);
         if(!this.verifyMac(context.getDecoder(), command)) {
            throw new TransportException(((byte)1));
         }

         context.updateLastActivity();
         // The pending identifier is the file name prepended by an earlier authenticate or verify
         // command; without one the command fails with code 1.
         FileIdentifier fileId = context.getFirstPendingCommand();
         if(fileId == null) {
            throw new TransportException(((byte)1));
         }

         StorageFile file;
         try {
            file = fileManager.openPrimaryFile(fileId, false);
         }
         catch(FileOperationException e) {
            throw new TransportException(((byte)1));
         }

         if(!this.isAuthorized(file, interfaceManager)) {
            throw new TransportException(((byte)1));
         }

         // The offset and length are checked against the file's physical size before access is
         // acquired.
         this.checkReadArgs(dataLength, offset, file.getPhysicalSize());
         if(!interfaceManager.acquireAccess()) {
            throw new TransportException(((byte)1));
         }

         // resetAccessFlags runs after the reply is built and again in the catch block, so a
         // failure anywhere past acquireAccess still clears the flags.
         fileManager.writeBlock(file, offset, data);
         if(listener != null) {
            listener.onFileTransferDone(file.getFileName(), file.getBoundName(), file.isNameMatching(), context.getType(), context.getUuid(), offset, dataLength);
         }

         // The length 10 covers code 8, status 0 and the MAC that follows.
         response.write(10);
         response.write(8);
         response.write(0);
         response.write(this.computeMacOf(context.getDecoder(), response));
         interfaceManager.resetAccessFlags();
         return response.toByteArray();
      }
      catch(Exception e) {
         if(e instanceof TransportException) {
            code = ((TransportException)e).getCode();
         }

         interfaceManager.resetAccessFlags();
         response.write(2);
         response.write(8);
         response.write(code);
         throw new TransportException(((byte)8), code, response.toByteArray());
      }
   }
}
