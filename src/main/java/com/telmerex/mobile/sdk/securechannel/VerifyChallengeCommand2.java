/*
 * Answers a verify-challenge command for a small file of type 0 or 1. It resolves the 16-byte
 * identifier from the command to an authorized file and selects it in the context. It replies with
 * two TLVs: key-derivation info under tag 0 and the 16-bit file size under tag 1. Failures become
 * [2, 2, code] inside the thrown TransportException.
 */
package com.telmerex.mobile.sdk.securechannel;

import java.io.ByteArrayOutputStream;

import com.telmerex.mobile.sdk.lcconnection.ConnectionContext;
import com.telmerex.mobile.sdk.lcconnection.InterfaceManager;
import com.telmerex.mobile.sdk.manager.CommandDispatcher;
import com.telmerex.mobile.sdk.manager.TlvStream;
import com.telmerex.mobile.sdk.manager.TransportException;
import com.telmerex.mobile.sdk.model2.FileIdentifier;
import com.telmerex.mobile.sdk.file2.FileObjectManager;
import com.telmerex.mobile.sdk.file2.StorageFile;

public class VerifyChallengeCommand2 extends CommandValidator {
   public byte[] buildVerifyResponse(byte[] command, FileObjectManager fileManager, InterfaceManager interfaceManager, ConnectionContext context) throws TransportException {
      byte code;
      int length = command[0] & 255;
      byte defaultCode = 1;
      ByteArrayOutputStream response = new ByteArrayOutputStream(16);
      byte[] nameBuffer = new byte[16];
      try {
         this.checkIndexStep(17, length, command.length);
         System.arraycopy(command, 2, nameBuffer, 0, 16);
         FileIdentifier fileId = new FileIdentifier(nameBuffer);
         FileIdentifier resolvedId = this.resolveTarget(fileId, interfaceManager);
         if(resolvedId != null) {
            fileId = resolvedId;
         }

         StorageFile file = this.findAuthorizedDevice(context, fileId, interfaceManager, fileManager);
         FileIdentifier fileName = file.getFileName();
         byte fileType = file.getFileType();
         // Only file types 0 and 1 pass; any other type fails with code 1 before the context is
         // touched.
         if(fileType != 0) {
            if(fileType != 1) {
               throw new TransportException(((byte)1));
            }
         }

         context.updateLastActivity();
         // Selection happens before the small-file check, so a file that is not small is still
         // left selected and pending when code 1 is returned.
         context.applyState(CommandDispatcher.LcState.eLC_State_file_selected);
         context.prependCommand(fileName);
         if(file.isSmallFile()) {
            // Only the low 16 bits of the size are encoded.
            int fileSize = ((int)(file.getFileSize() & 65535));
            byte[] keyTlv = TlvStream.encodeTlv(0, file.getKeyDeriveInfo());
            byte[] sizeTlv = TlvStream.encodeTlvInt(1, fileSize);
            // The length excludes itself and covers code 2, status 0 and both TLVs.
            response.write(((byte)(keyTlv.length + 2 + sizeTlv.length)));
            response.write(2);
            response.write(0);
            response.write(keyTlv);
            response.write(sizeTlv);
            return response.toByteArray();
         }

         throw new TransportException(((byte)1));
      }
      catch(Exception e) {
         if(e instanceof TransportException) {
            code = ((TransportException)e).getCode();
         }
         else {
            // Failures that are not a TransportException use code 1.
            code = defaultCode;
         }

         response.write(2);
         response.write(2);
         response.write(code);
         throw new TransportException(((byte)2), code, response.toByteArray());
      }
   }
}
