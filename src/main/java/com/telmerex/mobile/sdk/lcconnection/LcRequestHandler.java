/*
 * Entry point for JSON commands from LC apps. handle finds the LC connection context and checks
 * apiVersion, caller and operation. It then passes the request, transport and registry to the
 * matching deploy, read, write or delete routine. The context's pending-answer flag stays raised
 * for the whole call, so isInProgress reports a running command on the LC interface. Any exception
 * becomes an error response and is not rethrown.
 */
package com.telmerex.mobile.sdk.lcconnection;

import com.telmerex.mobile.sdk.config.PluginInterfaceSource;
import com.telmerex.mobile.sdk.file2.FileObjectManager;

import org.json.JSONObject;

/**
 * Handles incoming requests from LC Apps
 */
public class LcRequestHandler {

   private InterfaceManager contextRegistry;
   private FileObjectManager transport;

   /**
    * ctor
    *
    * @param contextRegistry pointer to Lc Services context registry
    * @param transport       pointer to Lc's service layer
    */
   public LcRequestHandler(FileObjectManager transport, InterfaceManager contextRegistry) {
      this.transport = transport;
      this.contextRegistry = contextRegistry;
   }

   /**
    * execute JSON command
    */
   public JSONObject handle(JSONObject json) {

      // Declared outside the try so the catch can name the operation in its error response. It
      // keeps this default if the failure happens before the field is read.
      String operation = "Unknown Operation";

      JSONObject response = null;
      ConnectionContext context = this.contextRegistry.getInterface(PluginInterfaceSource.LC);

      try {
         if (context != null) {

            // mark this call as pending
            context.setPendingAnswer(true);

            // version ?
            operation = json.optString("operation", "EMPTY");
            String caller = json.optString("caller");
            // Long.MAX_VALUE marks a missing or unparsable apiVersion. Only version 3 is accepted;
            // for example, apiVersion 2 gives WRONG_API_VERSION.
            long version = json.optLong("apiVersion", Long.MAX_VALUE);

            if (version == Long.MAX_VALUE) {
               throw new LcException(StatusCode.WRONG_API_VERSION, contextRegistry.getLastCommand());
            } else if (version != 3) {
               throw new LcException(StatusCode.WRONG_API_VERSION, contextRegistry.getLastCommand());
            } else if (caller == null || !caller.equals(CallerType.valueOf("LC").name())) {
               throw new LcException(StatusCode.INVALID_PARAMETER, "Invalid Caller");
            } else if (operation == null || operation.equals("EMPTY")) {
               operation = "LC_UNKNOWN";
               throw new LcException(StatusCode.INVALID_PARAMETER, "Invalid Operation");
            } else {

               // execute command
               switch (operation) {
                  case "LC_DEPLOY_2":
                     response = com.telmerex.mobile.sdk.deployment.FileDeployer.deployFiles(json, transport, contextRegistry, context);
                     break;
                  case "LC_READ_2":
                     response = com.telmerex.mobile.sdk.deployment.ReadOperation.read(json, transport, contextRegistry, context);
                     break;
                  case "LC_WRITE":
                     response = com.telmerex.mobile.sdk.deployment.WriteOperation.write(json, transport, contextRegistry, context);
                     break;
                  case "LC_DELETE_2":
                     response = com.telmerex.mobile.sdk.deployment.FileDeleter.deleteFiles(json, transport, contextRegistry, context);
                     break;
                  default:
                     // An unknown operation builds an error response without throwing, so the
                     // pending flag is still cleared just below.
                     response = ResponseBuilder.errorResponse(operation, new LcException(StatusCode.UNKNOWN_OPERATION, operation));
                     break;
               }
            }

            // command finished
            context.setPendingAnswer(false);
         } else {
            throw new LcException(StatusCode.GENERAL_ERROR, "No context found");
         }

      } catch (Exception ex) {

         // Also clears the flag when a routine failed, so the context is not left looking busy.
         if (context != null) context.setPendingAnswer(false);

         response = ResponseBuilder.errorResponse(operation, ex);
      }

      return response;
   }
}
