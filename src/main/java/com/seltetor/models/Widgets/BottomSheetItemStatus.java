/*
 * Holds the status shown on a bottom sheet item: a message, an icon, and background and font
 * colors. All are unchecked strings with plain accessors.
 */
package com.seltetor.models.Widgets;

import com.seltetor.sdk.BaseVO;

/**
 * API model for Bottom Sheet item status.
 */
public class BottomSheetItemStatus extends BaseVO {
    /**
     * Stays null if never set; no default text is supplied.
     */
    private String Message;
    private String Icon;
    /**
     * Both colors stay strings; nothing here parses them or supplies a fallback.
     */
    private String BackgroundColor;
    private String FontColor;

    public String getMessage() {
        return Message;
    }

    public void setMessage(String message) {
        Message = message;
    }

    public String getIcon() {
        return Icon;
    }

    public void setIcon(String icon) {
        Icon = icon;
    }

    public String getBackgroundColor() {
        return BackgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        BackgroundColor = backgroundColor;
    }

    public String getFontColor() {
        return FontColor;
    }

    public void setFontColor(String fontColor) {
        FontColor = fontColor;
    }
}
