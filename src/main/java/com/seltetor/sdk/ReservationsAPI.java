package com.seltetor.sdk;

import android.content.Context;

import com.seltetor.models.GetReservationLookupsResult;
import com.seltetor.models.ReservationDetail;
import com.seltetor.models.ReservationResult;

import java.util.Map;

public class ReservationsAPI extends BaseAPI {
    private static final String RESERVATION_RETRIEVAL_URL = "/reservations/reservation-retrieval";
    private static final String RESERVATION_LIST_URL = "/reservations/reservation-list";
    private static final String RESERVATION_LOOKUP_SAVE_URL = "/reservations/reservation-lookup-save";
    private static final String RESERVATION_LOOKUPS_URL = "/reservations/reservation-lookups";

    public ReservationsAPI(Context context) {
        super(context);
    }

    /**
     * Look a reservation up by last name and confirmation number.
     *
     * @param lastName           guest last name
     * @param confirmationNumber confirmation number
     * @param memberReference    member reference (may be empty)
     * @param responseCallback   http response callback, ReservationDetail
     */
    public void reservationRetrieval(String lastName, String confirmationNumber, String memberReference, HttpCallback responseCallback) {
        Map<String, String> params = getInitParams();
        params.put("LastName", lastName);
        params.put("ConfirmationNumber", confirmationNumber);
        if (memberReference != null)
            params.put("MemberReference", memberReference);
        execute(RESERVATION_RETRIEVAL_URL, 0, params, 1, ReservationDetail.class, null, responseCallback);
    }

    /**
     * Reservations of a logged in member arriving between two dates.
     *
     * @param memberToken      member token
     * @param startDate        first arrival date, MM/dd/yyyy
     * @param endDate          last arrival date, MM/dd/yyyy
     * @param responseCallback http response callback, ReservationResult
     */
    public void reservationList(String memberToken, String startDate, String endDate, HttpCallback responseCallback) {
        Map<String, String> params = getInitParams();
        params.put("MemberToken", memberToken);
        params.put("StartDate", startDate);
        params.put("EndDate", endDate);
        execute(RESERVATION_LIST_URL, 0, params, 1, ReservationResult.class, null, responseCallback);
    }

    /**
     * Remember a reservation looked up on this device.
     *
     * @param detail reservation found
     */
    public void reservationLookupSave(ReservationDetail detail) {
        Map<String, String> params = getInitParams();
        params.put("ConfirmationNumber", detail.getConfirmationNumber());
        params.put("LastName", detail.getLastName());
        if (detail.getFirstName() != null)
            params.put("FirstName", detail.getFirstName());
        execute(RESERVATION_LOOKUP_SAVE_URL, 1, params, 2, null, null, null);
    }

    /**
     * Reservations looked up before on this device.
     *
     * @param responseCallback http response callback, GetReservationLookupsResult
     */
    public void reservationLookupsRetrieval(HttpCallback responseCallback) {
        execute(RESERVATION_LOOKUPS_URL, 0, getInitParams(), 1, GetReservationLookupsResult.class, null, responseCallback);
    }
}
