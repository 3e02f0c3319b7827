/*
 * Holds a widget's id and its raw integer type and display-location codes. It turns those codes
 * into the WidgetType and WidgetDisplayLocation enums through explicit switches, not enum
 * ordinals, so an unrecognized code becomes Unknown instead of throwing.
 */
package com.seltetor.models.Widgets;

public class Widget extends com.seltetor.sdk.BaseVO {
    private int Id;
    private int widgetType;
    private int DisplayLocation;

    public int getId() {
        return Id;
    }

    public void setId(int id) {
        Id = id;
    }

    public int getWidgetType() {
        return widgetType;
    }

    public void setWidgetType(int widgetType) {
        this.widgetType = widgetType;
    }

    public int getDisplayLocation() {
        return DisplayLocation;
    }

    public void setDisplayLocation(int displayLocation) {
        DisplayLocation = displayLocation;
    }

    /**
     * Codes 1 to 4 map to HelloMember, ImageCarousel, QuickLinks and BottomSheet. Any other value,
     * including the int default 0, gives Unknown.
     */
    public WidgetType WidgetType() {
        switch (widgetType) {
            case 1:
                return com.seltetor.models.Widgets.WidgetType.HelloMember;
            case 2:
                return com.seltetor.models.Widgets.WidgetType.ImageCarousel;
            case 3:
                return com.seltetor.models.Widgets.WidgetType.QuickLinks;
            case 4:
                return com.seltetor.models.Widgets.WidgetType.BottomSheet;
            default:
                return com.seltetor.models.Widgets.WidgetType.Unknown;
        }
    }

    /**
     * Only code 1 is recognized (HomeScreen). Every other value, including 0, gives Unknown.
     */
    public WidgetDisplayLocation DisplayLocation() {
        switch (DisplayLocation) {
            case 1:
                return com.seltetor.models.Widgets.WidgetDisplayLocation.HomeScreen;
            default:
                return com.seltetor.models.Widgets.WidgetDisplayLocation.Unknown;
        }
    }

}
