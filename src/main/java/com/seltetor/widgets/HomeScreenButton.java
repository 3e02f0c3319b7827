/*
 * A GDButton that also holds a JSON payload string, which is stored and returned unchanged and
 * never parsed here.
 */
package com.seltetor.widgets;

import android.content.Context;
import android.util.AttributeSet;

public class HomeScreenButton extends GDButton {

    private String PayloadJson;

    public String getPayloadJson() {
        return PayloadJson;
    }

    public void setPayloadJson(String payloadJson) {
        PayloadJson = payloadJson;
    }

    public HomeScreenButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
