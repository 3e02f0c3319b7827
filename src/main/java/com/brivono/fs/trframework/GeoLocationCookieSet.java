package com.brivono.fs.trframework;

import org.json.JSONObject;

/**
 * Body of a geo-located cookie set request: the credentials of the devices within the radius around the phone.
 */
final class GeoLocationCookieSet implements JsonSerializable
{
    private double latitude;
    private double longitude;
    private Integer radius;

    void setLatitude(double latitude)
    {
        this.latitude = latitude;
    }

    void setLongitude(double longitude)
    {
        this.longitude = longitude;
    }

    void setRadius(Integer radius)
    {
        this.radius = radius;
    }

    @Override
    public JSONObject toJsonObject()
    {
        JSONObject json = new JSONObject();
        JsonUtil.put(json, "Latitude", latitude);
        JsonUtil.put(json, "Longitude", longitude);
        JsonUtil.put(json, "Radius", radius);
        return json;
    }
}
