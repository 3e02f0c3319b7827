/*
 * Stores one piece of welcome-screen text with the location key that says where it goes.
 */
package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

/**
 * WelcomeContent
 * 
 */
public class WelcomeContent extends BaseVO {

    private static final long serialVersionUID = 1L;

    /**
     * The three location keys are the strings to compare with ContentLocation when placing each
     * piece of content.
     */
    public static final String LOCATION_MAIN_TILTE = "MainTitle";
    public static final String LOCATION_MAIN_BODY = "MainBody";
    public static final String LOCATION_MAIN_BUTTON = "MainCloseButton";

    /**
     * Compared against the LOCATION_ constants; any other value is stored unchanged by the setter.
     */
    private String ContentLocation;

    private String Content;

    public String getContentLocation() {
        return ContentLocation;
    }

    public void setContentLocation(String contentLocation) {
        this.ContentLocation = contentLocation;
    }

    public String getContent() {
        return Content;
    }

    public void setContent(String content) {
        this.Content = content;
    }

}
