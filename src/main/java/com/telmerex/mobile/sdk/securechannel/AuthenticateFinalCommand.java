/*
 * Answers an authenticate-final command. It reads a 16-byte file identifier from the command,
 * resolves it to an authorized storage file and marks that file as selected in the connection
 * context. It then returns a frame made of a length byte, command code 11, status 0, a 17-byte
 * file-info block and the file name bytes. Any failure becomes a three-byte error frame [2, 11,
 * code] carried inside the thrown TransportException.
 */
package com.telmerex.mobile.sdk.securechannel;

import java.io.ByteArrayOutputStream;

import com.telmerex.mobile.sdk.lcconnection.ConnectionContext;
import com.telmerex.mobile.sdk.lcconnection.InterfaceManager;
import com.telmerex.mobile.sdk.manager.CommandDispatcher;
import com.telmerex.mobile.sdk.manager.TransportException;
import com.telmerex.mobile.sdk.model2.FileIdentifier;
import com.telmerex.mobile.sdk.file2.FileObjectManager;
import com.telmerex.mobile.sdk.file2.StorageFile;

public class AuthenticateFinalCommand extends CommandValidator {
   public byte[] buildFinalResponse(byte[] command, FileObjectManager fileManager, InterfaceManager interfaceManager, ConnectionContext context) throws TransportException {
      // The declared length, read as an unsigned byte.
      int length = command[0] & 255;
      ByteArrayOutputStream response = new ByteArrayOutputStream(16);
      byte[] nameBuffer = new byte[16];
      try {
         this.checkIndexStep(17, length, command.length);
         context.updateLastActivity();
         System.arraycopy(command, 2, nameBuffer, 0, 16);
         FileIdentifier fileId = new FileIdentifier(nameBuffer);
         // A non-null result from resolveTarget replaces the identifier; otherwise the 16 bytes
         // from the command are used as given.
         FileIdentifier resolvedId = this.resolveTarget(fileId, interfaceManager);
         if(resolvedId != null) {
            fileId = resolvedId;
         }

         StorageFile file = this.findAuthorizedDevice(context, fileId, interfaceManager, fileManager);
         FileIdentifier fileName = file.getFileName();
         byte fileType = file.getFileType();
         // The selected state and the pending file name set here are what the update commands
         // later read through getFirstPendingCommand.
         context.applyState(CommandDispatcher.LcState.eLC_State_file_selected);
         context.prependCommand(fileName);
         long fileSize = file.getFileSize();
         byte[] keyDeriveInfo = file.getKeyDeriveInfo();
         byte[] fileInfo = new byte[17];
         byte[] hashK2ARO = file.getHashK2ARO();
         byte[] hashK2ARW = file.getHashK2ARW();
         byte[] hashK2AWO = file.getHashK2AWO();
         byte[] hashK2E = file.getHashK2E();
         // Layout: key-derivation info starts at index 0, two bytes of each hash sit at 4, 6, 8
         // and 10, the size at 12..15 and the type at 16, so key info longer than four bytes is
         // overwritten by the hashes.
         System.arraycopy(keyDeriveInfo, 0, fileInfo, 0, keyDeriveInfo.length);
         System.arraycopy(hashK2ARO, 0, fileInfo, 4, 2);
         System.arraycopy(hashK2ARW, 0, fileInfo, 6, 2);
         System.arraycopy(hashK2AWO, 0, fileInfo, 8, 2);
         System.arraycopy(hashK2E, 0, fileInfo, 10, 2);
         // Big-endian 32-bit size: for example, 0x00012345 is written as 00 01 23 45.
         fileInfo[12] = ((byte)(((int)(fileSize >> 24 & 255))));
         fileInfo[13] = ((byte)(((int)(fileSize >> 16 & 255))));
         fileInfo[14] = ((byte)(((int)(fileSize >> 8 & 255))));
         fileInfo[15] = ((byte)(((int)(fileSize & 255))));
         fileInfo[16] = fileType;
         byte[] nameBytes = fileName.toBytes();
         // The length counts everything after itself (code, status, 17 info bytes and the name),
         // so a 16-byte name gives 35.
         response.write(((byte)(nameBytes.length + 17 + 2)));
         response.write(11);
         response.write(0);
         response.write(fileInfo);
         response.write(nameBytes);
         return response.toByteArray();
      }
      catch(Exception e) {
         // Failures that are not a TransportException, such as an index error, report code 1.
         byte code = ((byte)(((e instanceof TransportException) ? ((TransportException)e).getCode() : 1)));
         response.write(2);
         response.write(11);
         response.write(code);
         throw new TransportException(((byte)11), code, response.toByteArray());
      }
   }
}
