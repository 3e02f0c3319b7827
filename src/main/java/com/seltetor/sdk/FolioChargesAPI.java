package com.seltetor.sdk;

import android.content.Context;

import com.seltetor.models.FolioChargesResult;

import java.util.Map;

/**
 * Reads folio charges for a reservation, looked up by confirmation number and last name.
 */
public class FolioChargesAPI extends BaseAPI {

    private static final String FOLIO_CHARGES_LIST_URL = "/folio-charges/get-folio-charges";

    public FolioChargesAPI(Context appContext) {
        super(appContext);
    }

    /**
     * Return a folio
     *
     * @param ConfirmationNumber		 The id of a booked reservation
     * @param lastName  		 		 Last Name
     * @param responseCallback	 http response callback
     */
    public void getFolioCharges(String ConfirmationNumber, String lastName, HttpCallback responseCallback) {
        Map<String, String> params = getInitParams();
        params.put("ConfirmationNumber", ConfirmationNumber);
        params.put("LastName", lastName);
        // The device type is always sent as "Android".
        params.put("DeviceType","Android");
        execute(FOLIO_CHARGES_LIST_URL, 0, params, 1, FolioChargesResult.class, null, responseCallback);
    }

}
