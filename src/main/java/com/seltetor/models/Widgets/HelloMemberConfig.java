/*
 * Holds a single text color string, with no default value or format check.
 */
package com.seltetor.models.Widgets;

import com.seltetor.sdk.BaseVO;

public class HelloMemberConfig extends BaseVO {
    private String TextColor;

    public String getTextColor() {
        return TextColor;
    }

    public void setTextColor(String textColor) {
        TextColor = textColor;
    }
}
