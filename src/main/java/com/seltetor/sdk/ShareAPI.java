package com.seltetor.sdk;

import android.content.Context;

import java.util.Map;

public class ShareAPI extends BaseAPI {
    private static final String SHARE_DATA_URL = "/share/share-data";

    public ShareAPI(Context context) {
        super(context);
    }

    /**
     * Texts to share an item, one per share channel (Email, Message, Facebook, Twitter).
     *
     * @param shareType        channel ("All" for every channel)
     * @param source           kind of item shared ("UnitTypes", "Units")
     * @param typeId           id of the item (accommodation / room type id)
     * @param placeId          id of the place within the item (unit id, 0 for none)
     * @param responseCallback http response callback, map of ShareDataContent by channel
     */
    public void getShareData(String shareType, String source, int typeId, int placeId, HttpCallback responseCallback) {
        Map<String, String> params = getInitParams();
        params.put("ShareType", shareType);
        params.put("Source", source);
        params.put("TypeId", Integer.toString(typeId));
        params.put("PlaceId", Integer.toString(placeId));
        execute(SHARE_DATA_URL, 0, params, 3, null, null, responseCallback);
    }
}
