/*
 * Holds one file-access request decoded from JSON. parse reads the fileName object and the
 * optional Base64 precondition once, while data length and offset are read from the kept JSON on
 * each call. Every parse or lookup failure becomes an LcException with INVALID_PARAMETER. Two
 * requests are equal when their file identifiers are equal.
 */
package com.telmerex.mobile.sdk.lcconnection;

import com.telmerex.mobile.sdk.errors.ByteUtils2;
import com.telmerex.mobile.sdk.errors.MessageException;
import com.telmerex.mobile.sdk.model2.FileIdException;
import com.telmerex.mobile.sdk.model2.FileIdentifier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * File access request coming from LC App
 */
public class FileRequest {

   private FileIdentifier fileName = null;
   private byte[] precondition = new byte[0];
   private boolean preconditionPresent = false;
   private JSONObject json = null ;

    /**
     * Private so that instances only come from parse, which fills fileName and json before
     * returning.
     */
    private FileRequest() { }

   /**
    * parse data Length from request
    *
    * @return
    */
   public int getDataLength() throws LcException {
      try {
         // A missing or non-integer dataLength key throws inside the JSON library, and that error
         // is reported here as INVALID_PARAMETER.
         return json.getInt("dataLength");
      }
      catch (Exception ex) {
         throw new LcException(StatusCode.INVALID_PARAMETER, ex.getLocalizedMessage());
      }
   }

   /**
    * parse offset from request
    *
    * @return
    */
   public int getDataOffset() throws LcException {
      try {
         return json.getInt("dataOffset");
      }
      catch (Exception ex) {
         throw new LcException(StatusCode.INVALID_PARAMETER, ex.getLocalizedMessage());
      }
   }

    /**
     * parsed fileName of request
     * @return
     */
    public FileIdentifier getFileName() { return this.fileName ; }
    /**
     * Returns an empty array, not null, when the request carried no precondition.
     */
    public byte[] getPrecondition() {
       if (this.preconditionPresent)
          return precondition;
       else
          return new byte[0];
    }

    public boolean hasPrecondition() { return this.preconditionPresent;}

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      com.telmerex.mobile.sdk.lcconnection.FileRequest that = (com.telmerex.mobile.sdk.lcconnection.FileRequest) o;
      return getFileName().equals(that.getFileName());
   }

   @Override
   public int hashCode() {
      // Hashes only the file identifier, so it agrees with equals.
      return fileName == null ? 0 : fileName.hashCode();
   }

   /**
     * parse JSON message
     *
     * @param json data of incoming message
     */
    public static FileRequest parse(JSONObject json) throws LcException {

       FileRequest entry = new FileRequest();

       try {
          entry.json = json;
          entry.fileName = FileIdentifier.fromJson(json.getJSONObject("fileName"));

          // prepare precondition
          entry.preconditionPresent = json.has("precondition");
          // has only checks that the key is present. If the value cannot be read or decoded, the
          // error is caught below and the whole parse fails.
          if (entry.hasPrecondition()) {
             entry.precondition = ByteUtils2.fromBase64(json.getString("precondition"));
          }

          return entry ;
       }
       catch (JSONException | FileIdException | MessageException ex) {
          throw new LcException(StatusCode.INVALID_PARAMETER, ex.getLocalizedMessage());
       }
    }
}
