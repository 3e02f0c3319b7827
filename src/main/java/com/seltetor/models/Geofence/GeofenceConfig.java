/*
 * Holds the geofence settings: a client id, text and style values for a location prompt, and an
 * array of regions. Each value sits in a plain field with a getter and setter, and there are no
 * checks or derived values.
 */
package com.seltetor.models.Geofence;

import com.seltetor.sdk.BaseVO;

public class GeofenceConfig extends BaseVO {
    /**
     * Starts at 0 until setClientId is called.
     */
    private int ClientId;
    private String LocationPromptTitle;
    private String LocationPromptContent;
    /**
     * Color is kept as a string; no parsing or format check happens here.
     */
    private String LocationPromptButtonColor;
    private String LocationPromptIcon;
    /**
     * The array reference is stored and returned as is, so changes a caller makes to its elements
     * show through getRegions. It stays null until setRegions is called.
     */
    private GeofenceRegion[] Regions;

    public int getClientId() {
        return ClientId;
    }

    public void setClientId(int clientId) {
        ClientId = clientId;
    }

    public String getLocationPromptTitle() {
        return LocationPromptTitle;
    }

    public void setLocationPromptTitle(String locationPromptTitle) {
        LocationPromptTitle = locationPromptTitle;
    }

    public String getLocationPromptContent() {
        return LocationPromptContent;
    }

    public void setLocationPromptContent(String locationPromptContent) {
        LocationPromptContent = locationPromptContent;
    }

    public String getLocationPromptButtonColor() {
        return LocationPromptButtonColor;
    }

    public void setLocationPromptButtonColor(String locationPromptButtonColor) {
        LocationPromptButtonColor = locationPromptButtonColor;
    }

    public String getLocationPromptIcon() {
        return LocationPromptIcon;
    }

    public void setLocationPromptIcon(String locationPromptIcon) {
        LocationPromptIcon = locationPromptIcon;
    }

    public GeofenceRegion[] getRegions() {
        return Regions;
    }

    public void setRegions(GeofenceRegion[] regions) {
        Regions = regions;
    }
}
