/*
 * Answers an authenticate-init command. It reads a 16-byte file identifier, resolves it to an
 * authorized storage file and selects that file in the connection context. It then returns the
 * file's key-derivation info, hash fragments, size and type wrapped in a TLV. Small files get a
 * 15-byte block with a 16-bit size under tag 1; other files get a 17-byte block with a 32-bit size
 * under tag 2. Failures become an error frame [2, 6, code] inside the thrown TransportException.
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

public class AuthenticateInitCommand extends CommandValidator {
   public byte[] buildInitResponse(byte[] command, FileObjectManager fileManager, InterfaceManager interfaceManager, ConnectionContext context) throws TransportException {
      int length = command[0] & 255;
      ByteArrayOutputStream response = new ByteArrayOutputStream(16);
      byte[] nameBuffer = new byte[16];
      try {
         // The length check runs before the name bytes at indexes 2..17 are copied out of the
         // command.
         this.checkIndexStep(17, length, command.length);
         context.updateLastActivity();
         System.arraycopy(command, 2, nameBuffer, 0, 16);
         FileIdentifier fileId = new FileIdentifier(nameBuffer);
         FileIdentifier resolvedId = this.resolveTarget(fileId, interfaceManager);
         if(resolvedId != null) {
            fileId = resolvedId;
         }

         StorageFile file = this.findAuthorizedDevice(context, fileId, interfaceManager, fileManager);
         FileIdentifier fileName = file.getFileName();
         byte fileType = file.getFileType();
         // A file reached through resolveTarget is accepted only when its type is 2 or lower;
         // otherwise the command fails with code 1, before any state change.
         if(resolvedId != null && fileType > 2) {
            throw new TransportException(((byte)1));
         }

         context.applyState(CommandDispatcher.LcState.eLC_State_file_selected);
         context.prependCommand(fileName);
         boolean smallFile = file.isSmallFile();
         long fileSize = file.getFileSize();
         byte[] keyDeriveInfo = file.getKeyDeriveInfo();
         byte[] smallInfo = new byte[15];
         byte[] largeInfo = new byte[17];
         byte[] hashK2ARO = file.getHashK2ARO();
         byte[] hashK2ARW = file.getHashK2ARW();
         byte[] hashK2AWO = file.getHashK2AWO();
         byte[] hashK2E = file.getHashK2E();
         byte[] tlv;
         if(smallFile) {
            // small files carry a 16-bit size
            System.arraycopy(keyDeriveInfo, 0, smallInfo, 0, keyDeriveInfo.length);
            System.arraycopy(hashK2ARO, 0, smallInfo, 4, 2);
            System.arraycopy(hashK2ARW, 0, smallInfo, 6, 2);
            System.arraycopy(hashK2AWO, 0, smallInfo, 8, 2);
            System.arraycopy(hashK2E, 0, smallInfo, 10, 2);
            // Only the low 16 bits of the size are sent: for example, 0x1234 becomes 12 34.
            smallInfo[12] = ((byte)(((int)(fileSize >> 8 & 255))));
            smallInfo[13] = ((byte)(((int)(fileSize & 255))));
            smallInfo[14] = fileType;
            tlv = TlvStream.encodeTlv(1, smallInfo);
         }
         else {
            System.arraycopy(keyDeriveInfo, 0, largeInfo, 0, keyDeriveInfo.length);
            System.arraycopy(hashK2ARO, 0, largeInfo, 4, 2);
            System.arraycopy(hashK2ARW, 0, largeInfo, 6, 2);
            System.arraycopy(hashK2AWO, 0, largeInfo, 8, 2);
            System.arraycopy(hashK2E, 0, largeInfo, 10, 2);
            // The size is sent as a big-endian 32-bit value: for example, 0x00012345 becomes 00 01
            // 23 45.
            largeInfo[12] = ((byte)(((int)(fileSize >> 24 & 255))));
            largeInfo[13] = ((byte)(((int)(fileSize >> 16 & 255))));
            largeInfo[14] = ((byte)(((int)(fileSize >> 8 & 255))));
            largeInfo[15] = ((byte)(((int)(fileSize & 255))));
            largeInfo[16] = fileType;
            tlv = TlvStream.encodeTlv(2, largeInfo);
         }

         // The length excludes itself and covers code 6, status 0 and the TLV bytes.
         response.write(((byte)(tlv.length + 2)));
         response.write(6);
         response.write(0);
         response.write(tlv);
         return response.toByteArray();
      }
      catch(Exception e) {
         // Exceptions other than TransportException report code 1.
         byte code = ((byte)(((e instanceof TransportException) ? ((TransportException)e).getCode() : 1)));
         response.write(2);
         response.write(6);
         response.write(code);
         throw new TransportException(((byte)6), code, response.toByteArray());
      }
   }
}
