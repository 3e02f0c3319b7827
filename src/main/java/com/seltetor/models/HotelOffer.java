package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

public class HotelOffer extends BaseVO {

    private static final long serialVersionUID = 1L;

    private String Title;
    private String Description;
    private String Image;
    private String Link;

    public String getTitle() {
        return Title;
    }

    public String getDescription() {
        return Description;
    }

    public String getImage() {
        return Image;
    }

    public String getLink() {
        return Link;
    }

}
