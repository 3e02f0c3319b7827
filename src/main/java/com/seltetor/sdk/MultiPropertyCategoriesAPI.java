package com.seltetor.sdk;

import android.content.Context;

import com.seltetor.models.MultiProperty;
import com.seltetor.models.MultiPropertyCategory;

import java.util.Map;

public class MultiPropertyCategoriesAPI extends BaseAPI {
    private static final String CATEGORIES_URL = "/multi-property/categories";
    private static final String PROPERTIES_URL = "/multi-property/properties";

    public MultiPropertyCategoriesAPI(Context context) {
        super(context);
    }

    /**
     * Property categories of the main client, with their properties.
     *
     * @param propertyCategory parent category id (0 for the top level)
     * @param responseCallback http response callback, MultiPropertyCategory
     */
    public void categories(int propertyCategory, HttpCallback responseCallback) {
        Map<String, String> params = getInitParams(true);
        params.put("PropertyCategory", Integer.toString(propertyCategory));
        execute(CATEGORIES_URL, 0, params, 1, MultiPropertyCategory.class, null, responseCallback);
    }

    /**
     * Properties of the main client, nearest first when a location is given.
     *
     * @param categoryId       category id (0 for all)
     * @param latitude         latitude (0 for none)
     * @param longitude        longitude (0 for none)
     * @param search           text to search for ("" for all)
     * @param responseCallback http response callback, MultiProperty
     */
    public void properties(int categoryId, double latitude, double longitude, String search, HttpCallback responseCallback) {
        Map<String, String> params = getInitParams(true);
        params.put("CategoryId", Integer.toString(categoryId));
        params.put("Latitude", Double.toString(latitude));
        params.put("Longitude", Double.toString(longitude));
        params.put("Search", search != null ? search : "");
        execute(PROPERTIES_URL, 0, params, 1, MultiProperty.class, null, responseCallback);
    }
}
