package com.telmerex.mobile.sdk.lcconnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * build response according LC connection specs
 */
public abstract class ResponseBuilder {

   /**
    * build common success response, including operation
    * @param operation operation requested
    * @return response {@link JSONObject}
    */
   public static JSONObject successResponse(String operation) throws LcException {

      JSONObject status = null ;
      JSONObject json = new JSONObject();

      try {
         // A success carries an empty description and no info field.
         status = buildStatus(StatusCode.SUCCESS, "", "");

         json.put("operation", operation)
               .put("status", status) ;
      }
      catch (JSONException ex) {
         throw new LcException(StatusCode.GENERAL_ERROR, ex.getLocalizedMessage());
      }

      return json ;
   }

   /**
    * build common error response
    * @param operation operation requested
    * @param ex error to report; status and texts are taken from it when it is a {@link LcException}, else GENERAL_ERROR is sent
    * @return response {@link JSONObject}
    */
   public static JSONObject errorResponse(String operation, Exception ex) {

      JSONObject status = null ;
      JSONObject json = new JSONObject();

      StatusCode theError = StatusCode.GENERAL_ERROR;
      String description = "";
      String stackTrace = "" ;

      // For LcException the texts come from the exception. Any other exception is reported as
      // GENERAL_ERROR with its message as info.
      if (ex instanceof LcException) {
          theError = ((LcException) ex).getStatus();
          description = ((LcException) ex).getStatusText();
          stackTrace = ((LcException) ex).getDescription();
      }
      else {
          theError = StatusCode.GENERAL_ERROR;
          description = LcException.describeStatus(theError);
          // This may be null, in which case the info field is omitted.
          stackTrace = ex.getLocalizedMessage();
      }

      try {

         // ensure max length
         int MAX_STRING_LENGTH = 4000;
         if (description.length() > MAX_STRING_LENGTH) {
            description = String.copyValueOf(description.toCharArray(), 0, MAX_STRING_LENGTH);
         } else
            description = String.copyValueOf(description.toCharArray(), 0, description.length());

         if (stackTrace != null) {
            if (stackTrace.length() > MAX_STRING_LENGTH) {
               stackTrace = String.copyValueOf(stackTrace.toCharArray(), 0, MAX_STRING_LENGTH);
            } else
               stackTrace = String.copyValueOf(stackTrace.toCharArray(), 0, stackTrace.length());
         }

         status = buildStatus(theError, description, stackTrace);

         json.put("operation", operation)
               .put("status", status) ;
      }
      catch (Exception ex2) {
         // cannot throw an error while handling an error...
      }

      return json ;
   }

   /**
    * Common error section for JSON errors
    * @param code error code according to spec
    * @param description human readable error description
    * @param stackTrace error stack trace if present
    * @return error section for JSON response
    */
   private static JSONObject buildStatus(StatusCode code, String description, String stackTrace) throws LcException {

      JSONObject json = new JSONObject();

      try {
         // The numeric value of the status is sent, not its name.
         json.put("code", code.getValue());
         json.put("description", description);
         // Info is added only when it has text.
         if (stackTrace != null) {
            if (stackTrace.length() > 0)
               json.put("info", stackTrace);
         }
      }
      catch (JSONException ex) {
         throw new LcException(StatusCode.GENERAL_ERROR, ex.getLocalizedMessage());
      }

      return json ;
   }
}
