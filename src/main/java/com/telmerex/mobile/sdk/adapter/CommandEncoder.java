/*
 * Turns a JSON array of command objects into a new array in which each seData string is replaced
 * by what SdkCore.getFileDefinition returns for it, with the operationId kept beside it. Entries
 * are handled in input order, and output order matches. Any JSON or core failure stops the whole
 * transform with an SdkStatusException, so no partial array is returned.
 */
package com.telmerex.mobile.sdk.adapter;

import com.telmerex.mobile.sdk.core.SdkCore;
import com.telmerex.mobile.sdk.core.SdkDetailedException;
import com.telmerex.mobile.sdk.model2.SdkStatus2;
import com.telmerex.mobile.sdk.model2.SdkStatusException;
import com.telmerex.mobile.sdk.model2.StatusDetail;
import com.telmerex.mobile.sdk.sync.JsonTransformer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommandEncoder implements JsonTransformer {

    private SdkCore session;

    public CommandEncoder(SdkCore session) {
        this.session = session;
    }

    @Override
    public JSONArray transform(JSONArray commands) throws SdkStatusException {
        JSONArray encArray = new JSONArray();

        for (int i = 0; i < commands.length(); i++) {
            try {
                JSONObject command = commands.getJSONObject(i);
                String commandString = command.getString("seData");
                long id = command.getLong("operationId");
                // Each entry must carry a string seData and a long operationId. A missing or
                // mistyped field throws JSONException, which the catch below maps to GENERAL_ERROR
                // with detail 1.
                String result = session.getFileDefinition(commandString);

                JSONObject encResult = new JSONObject();
                encResult.put("seData", result);
                encResult.put("operationId", id);
                encArray.put(encResult);
            } catch (JSONException e) {
                StatusDetail detail = new StatusDetail(1, "Error while encode se commands");
                SdkStatus2 status2 = new SdkStatus2(SdkStatus2.StatusCode.GENERAL_ERROR, detail);
                throw new SdkStatusException(status2, e);
            } catch (SdkDetailedException e) {
                throw new SdkStatusException(e.getStatus(), e);
            }

        }


        return encArray;
    }
}
