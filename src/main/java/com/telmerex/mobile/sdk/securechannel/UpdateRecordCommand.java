/*
 * Writes a record of data into the file selected by an earlier authenticate command. Unlike the
 * binary update, the data is copied from the command without decryption, the MAC is checked before
 * anything else is read, and the offset is a 16-bit value. Success returns [10, 4, 0] plus a MAC,
 * and failure returns [2, 4, code] inside the thrown TransportException; the access flags are
 * reset either way.
 */
package com.telmerex.mobile.sdk.securechannel;

import java.io.ByteArrayOutputStream;

import com.telmerex.mobile.sdk.lcconnection.ConnectionContext;
import com.telmerex.mobile.sdk.lcconnection.InterfaceManager;
import com.telmerex.mobile.sdk.manager.CommandDispatcher;
import com.telmerex.mobile.sdk.manager.TransportException;
import com.telmerex.mobile.sdk.model2.FileIdentifier;
import com.telmerex.mobile.sdk.file2.FileObjectManager;
import com.telmerex.mobile.sdk.file2.FileOperationException;
import com.telmerex.mobile.sdk.file2.StorageFile;
import com.telmerex.mobile.sdk.reader.TransferListener;

public class UpdateRecordCommand extends CommandValidator {
   public byte[] buildUpdateRecordResponse(byte[] command, FileObjectManager fileManager, InterfaceManager interfaceManager, TransferListener listener, ConnectionContext context) throws TransportException {
      ByteArrayOutputStream response = new ByteArrayOutputStream(10);
      int length = command[0] & 255;
      byte code = 1;
      try {
         // The declared length must fall between 28 and 236.
         this.checkIndexRange(28, 236, length, command.length);
         CommandDispatcher.LcState state = context.getState();
         if(state != CommandDispatcher.LcState.eLC_State_file_rw_authenticated && state != CommandDispatcher.LcState.eLC_State_file_wo_authenticated) {
            if(context.isNotified()) {
               // An unauthenticated state gives -126 if the context is notified, and 4 otherwise.
               throw new TransportException(((byte)-126));
            }

            throw new TransportException(((byte)4));
         }

         // A failed MAC check ends with code -128.
         if(this.verifyMac(context.getDecoder(), command)) {
            context.updateLastActivity();
            FileIdentifier fileId = context.getFirstPendingCommand();
            if(fileId != null) {
               StorageFile file;
               try {
                  file = fileManager.openPrimaryFile(fileId, false);
               }
               catch(FileOperationException e) {
                  // A missing pending file, an open failure and an unauthorized file all report
                  // -127.
                  throw new TransportException(((byte)-127));
               }

               if(!this.isAuthorized(file, interfaceManager)) {
                  throw new TransportException(((byte)-127));
               }

               // The offset is read big-endian from bytes 2 and 3: for example, 0x01 0x20 gives
               // 288.
               int offset = (command[2] & 255) << 8 | command[3] & 255;
               int dataLength = command[4] & 255;
               this.checkReadArgs(dataLength, offset, file.getPhysicalSize());
               // The declared length minus 12 must equal the data length, so a declared 28 means
               // 16 data bytes starting at index 5.
               length -= 12;
               this.checkEquals(dataLength, length);
               byte[] data = new byte[dataLength];
               System.arraycopy(command, 5, data, 0, dataLength);
               // If access cannot be acquired, the command fails with code 1.
               if(interfaceManager.acquireAccess()) {
                  fileManager.writeBlock(file, offset, data);
                  if(listener != null) {
                     listener.onFileTransferDone(file.getFileName(), file.getBoundName(), file.isNameMatching(), context.getType(), context.getUuid(), offset, dataLength);
                  }

                  response.write(10);
                  response.write(4);
                  response.write(0);
                  response.write(this.computeMacOf(context.getDecoder(), response));
                  // The flags are reset after the MAC is computed, and the catch block resets them
                  // on every failure path as well.
                  interfaceManager.resetAccessFlags();
                  return response.toByteArray();
               }

               throw new TransportException(((byte)1));
            }

            throw new TransportException(((byte)-127));
         }

         throw new TransportException(((byte)-128));
      }
      catch(Exception e) {
         if(e instanceof TransportException) {
            code = ((TransportException)e).getCode();
         }

         interfaceManager.resetAccessFlags();
         response.write(2);
         response.write(4);
         response.write(code);
         throw new TransportException(((byte)4), code, response.toByteArray());
      }
   }
}
