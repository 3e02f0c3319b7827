package com.seltetor.sdk;

import android.content.Context;

import com.seltetor.models.Amenities;
import com.seltetor.models.PropertyBasicInfo;
import com.seltetor.models.PropertyData;

public class PropertyAPI extends BaseAPI {
    private static final String DATA_BASIC_URL = "/property/data-basic";
    private static final String DATA_URL = "/property/data";
    private static final String AMENITIES_URL = "/property/amenities";

    public PropertyAPI(Context context) {
        super(context);
    }

    /**
     * Basic information of the hotel (name, address, phone, images).
     *
     * @param responseCallback http response callback, PropertyBasicInfo
     */
    public void dataBasic(HttpCallback responseCallback) {
        execute(DATA_BASIC_URL, 0, getInitParams(), 1, PropertyBasicInfo.class, null, responseCallback);
    }

    public void dataBasicWithCache(HttpCallback responseCallback) {
        executeWithCache(DATA_BASIC_URL, 0, getInitParams(), 1, PropertyBasicInfo.class, null, responseCallback);
    }

    /**
     * Hotel data: configuration, links and information.
     *
     * @param responseCallback http response callback, PropertyData
     */
    public void data(HttpCallback responseCallback) {
        execute(DATA_URL, 0, getInitParams(), 1, PropertyData.class, null, responseCallback);
    }

    public void dataWithCache(HttpCallback responseCallback) {
        executeWithCache(DATA_URL, 0, getInitParams(), 1, PropertyData.class, null, responseCallback);
    }

    /**
     * Amenities of the hotel.
     *
     * @param responseCallback http response callback, Amenities
     */
    public void amenities(HttpCallback responseCallback) {
        execute(AMENITIES_URL, 0, getInitParams(), 1, Amenities.class, null, responseCallback);
    }

    public void amenitiesWithCache(HttpCallback responseCallback) {
        executeWithCache(AMENITIES_URL, 0, getInitParams(), 1, Amenities.class, null, responseCallback);
    }
}
