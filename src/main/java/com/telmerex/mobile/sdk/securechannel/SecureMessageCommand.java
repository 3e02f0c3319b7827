/*
 * Handles the encrypted message command on an authenticated file channel. The incoming frame is
 * checked for state and length, and the context's decoder decrypts the ciphertext and verifies the
 * MAC. The first decrypted byte selects the message type. Type 0 passes an optional command to the
 * listener and returns whatever response the context has queued; types 1, 2 and 3 start, extend
 * and finish a tag buffer that is handed to the listener's onCardData once finished. The reply is
 * re-encrypted with the same decoder, framed with code 9 and closed with a MAC, while failures
 * become [3, 9, code, 0].
 */
package com.telmerex.mobile.sdk.securechannel;

import java.io.ByteArrayOutputStream;

import com.telmerex.mobile.sdk.lcconnection.ConnectionContext;
import com.telmerex.mobile.sdk.manager.CommandDispatcher;
import com.telmerex.mobile.sdk.manager.TransportException;
import com.telmerex.mobile.sdk.reader.TransferListener;

public class SecureMessageCommand extends CommandValidator {
   public byte[] executeSecureMessage(byte[] command, TransferListener listener, ConnectionContext context) throws TransportException {
      ByteArrayOutputStream response = new ByteArrayOutputStream(219);
      int length = command[0] & 255;
      byte code = 1;
      try {
         CommandDispatcher.LcState state = context.getState();
         // Only the three authenticated states are accepted; otherwise the code is -127 when the
         // context is notified and 1 when it is not.
         if(state != CommandDispatcher.LcState.eLC_State_file_rw_authenticated && state != CommandDispatcher.LcState.eLC_State_file_ro_authenticated && state != CommandDispatcher.LcState.eLC_State_file_wo_authenticated) {
            if(context.isNotified()) {
               throw new TransportException(((byte)-127));
            }

            throw new TransportException(((byte)1));
         }

         if(context.getDecoder() == null) {
            throw new TransportException(((byte)1));
         }

         this.checkIndexRange(25, 233, length, command.length);
         // The ciphertext sits between the two header bytes and the last eight bytes, so a 30-byte
         // command yields 20 encrypted bytes.
         int encryptedLength = command.length - 10;
         byte[] encrypted = new byte[encryptedLength];
         System.arraycopy(command, 2, encrypted, 0, encryptedLength);
         if(encryptedLength < 16) {
            throw new TransportException(((byte)1));
         }

         // Decryption runs before the MAC check, but the plaintext is not used until verifyMac has
         // succeeded.
         byte[] decrypted = context.getDecoder().decryptChained(encrypted);
         if(!this.verifyMac(context.getDecoder(), command)) {
            throw new TransportException(((byte)1));
         }

         context.updateLastActivity();
         byte messageType = decrypted[0];
         byte[] payload;
         short payloadLength;
         int status;
         // Types 1 to 3 always answer with an empty payload and status 0; any type above 3 fails
         // with code 3.
         if(messageType != 0) {
            if(messageType != 1) {
               if(messageType != 2) {
                  if(messageType != 3) {
                     throw new TransportException(((byte)3));
                  }

                  // Type 3 needs a buffer started by type 1, because responseReady is set only
                  // there and is cleared after delivery.
                  if(!context.isResponseReady()) {
                     throw new TransportException(((byte)1));
                  }

                  // Decrypted byte 1 is the chunk length, capped at 210 bytes per chunk.
                  int dataLength = decrypted[1] & 255;
                  if(dataLength > 210) {
                     throw new TransportException(((byte)3));
                  }

                  byte[] data = new byte[dataLength];
                  System.arraycopy(decrypted, 2, data, 0, dataLength);
                  context.appendTagBuffer(data);
                  byte[] tagBuffer = context.getTagBufferBytes();
                  if(listener == null) {
                     throw new TransportException(((byte)1));
                  }

                  // The listener receives the whole accumulated buffer plus the pending file
                  // identifier; a false return fails with code 1 and leaves the buffer and the
                  // ready flag as they were.
                  if(!listener.onCardData(tagBuffer, context.getType(), context.getFirstPendingCommand(), context.getUuid())) {
                     throw new TransportException(((byte)1));
                  }

                  context.setResponseReady(false);
                  context.resetTagBuffer();
                  payload = new byte[0];
               }
               else {
                  // Type 2 only appends, and it fails with code 1 if no type 1 message has started
                  // a buffer.
                  if(!context.isResponseReady()) {
                     throw new TransportException(((byte)1));
                  }

                  int dataLength = decrypted[1] & 255;
                  if(dataLength > 210) {
                     throw new TransportException(((byte)3));
                  }

                  byte[] data = new byte[dataLength];
                  System.arraycopy(decrypted, 2, data, 0, dataLength);
                  context.appendTagBuffer(data);
                  payload = new byte[0];
               }
            }
            else {
               // Type 1 marks a response as ready and replaces any earlier buffer with this first
               // chunk.
               context.setResponseReady(true);
               int dataLength = decrypted[1] & 255;
               if(dataLength > 210) {
                  throw new TransportException(((byte)3));
               }

               byte[] data = new byte[dataLength];
               System.arraycopy(decrypted, 2, data, 0, dataLength);
               context.resetTagBuffer();
               context.appendTagBuffer(data);
               payload = new byte[0];
            }

            payloadLength = 0;
            status = 0;
         }
         else {
            // Type 0 with a zero length forwards nothing and only collects a queued response.
            int dataLength = decrypted[1] & 255;
            if(dataLength > 0) {
               if(dataLength > 200) {
                  throw new TransportException(((byte)3));
               }

               // The data plus its two-byte header is checked against the ciphertext size, and the
               // queues are cleared only after that check passes.
               this.checkPaddedLength(dataLength + 2, encryptedLength);
               context.clearQueues();
               byte[] data = new byte[dataLength];
               System.arraycopy(decrypted, 2, data, 0, dataLength);
               if(listener != null) {
                  listener.onCommand(data, context.getType(), context.getUuid());
               }
            }

            payload = context.pollResponse();
            payloadLength = ((short)payload.length);
            // An empty queue gives status -128, which goes out on the wire as 0x80.
            status = payloadLength == 0 ? -128 : 0;
         }

         ByteArrayOutputStream plain = new ByteArrayOutputStream(payload.length + 2);
         plain.write(messageType);
         // The payload length is written as a single byte.
         plain.write(payloadLength);
         plain.write(payload);
         int plainLength = payloadLength + 2;
         // zero-pad to a multiple of 16 bytes before encryption
         if(plainLength % 16 != 0) {
            // Example: a 5-byte payload gives a plainLength of 7, which is padded to 16 with 9
            // zero bytes.
            int paddedLength = 16 - plainLength % 16 + plainLength;
            for(int i = 0; i < paddedLength - plainLength; i++) {
               plain.write(0);
            }
         }

         byte[] encryptedResponse = plain.toByteArray();
         if(plain.size() > 0) {
            encryptedResponse = context.getDecoder().encryptChained(encryptedResponse);
         }

         // The length byte adds 10 to the ciphertext size to cover the code, the status and the
         // MAC appended below.
         response.write(encryptedResponse.length + 10);
         response.write(9);
         response.write(status);
         response.write(encryptedResponse);
         // The MAC is computed over everything written so far, including the length, code and
         // status bytes.
         response.write(this.computeMacOf(context.getDecoder(), response));
         return response.toByteArray();
      }
      catch(Exception e) {
         if(e instanceof TransportException) {
            code = ((TransportException)e).getCode();
         }

         // The error frame is four bytes: length 3, code 9, the error code and a zero.
         response.write(3);
         response.write(9);
         response.write(code);
         response.write(0);
         throw new TransportException(((byte)9), code, response.toByteArray());
      }
   }
}
