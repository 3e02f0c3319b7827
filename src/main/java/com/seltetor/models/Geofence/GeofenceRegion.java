/*
 * Describes one geofence area as an id, a name, a center point given as latitude and longitude
 * doubles, an integer radius, and a master-region flag. All of these are held in plain fields with
 * accessors.
 */
package com.seltetor.models.Geofence;

import com.seltetor.sdk.BaseVO;

public class GeofenceRegion extends BaseVO {
    private int Id;
    private String Name;
    /**
     * Coordinates are stored as given; nothing here checks their range.
     */
    private double CenterLatitude;
    private double CenterLongitude;
    /**
     * Integer radius with no unit or range check, so zero or negative values pass through
     * unchanged.
     */
    private int Radius;
    /**
     * Defaults to false, so a region counts as master only once setMasterRegion(true) is called.
     */
    private boolean IsMasterRegion;

    public int getId() {
        return Id;
    }

    public void setId(int id) {
        Id = id;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public double getCenterLatitude() {
        return CenterLatitude;
    }

    public void setCenterLatitude(double centerLatitude) {
        CenterLatitude = centerLatitude;
    }

    public double getCenterLongitude() {
        return CenterLongitude;
    }

    public void setCenterLongitude(double centerLongitude) {
        CenterLongitude = centerLongitude;
    }

    public int getRadius() {
        return Radius;
    }

    public void setRadius(int radius) {
        Radius = radius;
    }

    public boolean isMasterRegion() {
        return IsMasterRegion;
    }

    public void setMasterRegion(boolean masterRegion) {
        IsMasterRegion = masterRegion;
    }
}
