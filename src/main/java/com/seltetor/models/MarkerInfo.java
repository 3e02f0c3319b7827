package com.seltetor.models;

import com.google.android.gms.maps.model.LatLng;

public class MarkerInfo {

    private LatLng Latlng;
    private String Title;
    private String Snippet;

    public MarkerInfo(LatLng latlng, String title, String snippet) {
        Latlng = latlng;
        Title = title;
        Snippet = snippet;
    }

    public LatLng getLatlng() {
        return Latlng;
    }

    public String getTitle() {
        return Title;
    }

    public String getSnippet() {
        return Snippet;
    }

}
