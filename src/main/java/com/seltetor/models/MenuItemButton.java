package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

public class MenuItemButton extends BaseVO {

    private static final long serialVersionUID = 1L;

    private String Label;
    private String Icon;
    private boolean IgnoreIcon;
    private String Link;
    private String BackgroundColor;

    public String getLabel() {
        return Label;
    }

    public String getIcon() {
        return Icon;
    }

    public boolean getIgnoreIcon() {
        return IgnoreIcon;
    }

    public String getLink() {
        return Link;
    }

    public String getBackgroundColor() {
        return BackgroundColor;
    }

}
