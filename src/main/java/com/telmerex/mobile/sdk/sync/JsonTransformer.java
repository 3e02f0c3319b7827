/*
 * Contract for turning a JSON array of entries into another, possibly failing.
 */
package com.telmerex.mobile.sdk.sync;

import com.telmerex.mobile.sdk.model2.SdkStatusException;

import org.json.JSONArray;

public interface JsonTransformer {
    JSONArray transform(JSONArray entries) throws SdkStatusException;
}
