/*
 * Converts a routing record whose source and destination are enum constant names into JSON
 * carrying their lowercase wire values and the fields each route needs.
 */
package com.telmerex.mobile.sdk.model;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RoutingMapper {
    public static JSONObject toRoutingJson(JSONObject jsonStruct) throws JSONException {
        JSONObject result = new JSONObject();

        // source must be an exact Source constant name such as "MOB". Any other name makes valueOf
        // throw IllegalArgumentException, and the UNKNOWN constant is rejected as invalid data.
        String temp = jsonStruct.getString("source");
        Source source = Source.valueOf(temp);
        result.put("source", source.getValue());
        switch(source){
            case MOB:
                // Only MOB sources get a sourceId, taken from mobileAppInstanceId. HOST adds
                // nothing.
                result.put("sourceId", jsonStruct.getString("mobileAppInstanceId"));
                break;
            case UNKNOWN:
                throw new JSONException("Invalid data");
            default:
                break;
        }

        temp = jsonStruct.getString("destination");
        Destination dest = Destination.valueOf(temp);
        result.put("destination", dest.getValue());
        switch(dest){
            case LCPROJ:
                // Only LCPROJ destinations carry fileInfo, which must be a JSON object. LCMOB adds
                // nothing.
                result.put("fileInfo", jsonStruct.getJSONObject("fileInfo"));
                break;
            case UNKNOWN:
                throw new JSONException("Invalid data");
            default:
                break;
        }

        // data is required for every route, and getString throws JSONException if it is missing.
        result.put("data", jsonStruct.getString("data"));

        return result;
    }
}
