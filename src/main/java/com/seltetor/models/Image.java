/*
 * Holds one image URL string with a getter and setter. The value is not checked.
 */
package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

public class Image extends BaseVO {
    private static final long serialVersionUID = 1L;

    private String ImageUrl;

    public String getImageUrl() {
        return ImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        ImageUrl = imageUrl;
    }
}
