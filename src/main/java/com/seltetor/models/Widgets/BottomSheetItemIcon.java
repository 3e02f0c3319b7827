/*
 * Holds the display data for a bottom sheet item's icon: the icon value plus icon and background
 * colors, all stored as strings with plain accessors.
 */
package com.seltetor.models.Widgets;

import com.seltetor.sdk.BaseVO;

/**
 * API model for Bottom Sheet item icon.
 */
public class BottomSheetItemIcon extends BaseVO {
    /**
     * Kept as a string and not resolved to an image here; it stays null if never set.
     */
    private String Icon;
    private String IconColor;
    /**
     * Color strings are stored without parsing or a fallback value.
     */
    private String BackgroundColor;

    public String getIcon() {
        return Icon;
    }

    public void setIcon(String icon) {
        Icon = icon;
    }

    public String getIconColor() {
        return IconColor;
    }

    public void setIconColor(String iconColor) {
        IconColor = iconColor;
    }

    public String getBackgroundColor() {
        return BackgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        BackgroundColor = backgroundColor;
    }
}
