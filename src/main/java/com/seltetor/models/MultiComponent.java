package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

public class MultiComponent extends BaseVO {

    private static final long serialVersionUID = 1L;

    private String ComponentName;
    private String TargetLink;
    private int CustomContentId;
    private boolean OpenInSystemBrowser;

    public String getComponentName() {
        return ComponentName;
    }

    public String getTargetLink() {
        return TargetLink;
    }

    public void setTargetLink(String targetLink) {
        TargetLink = targetLink;
    }

    public int getCustomContentId() {
        return CustomContentId;
    }

    public void setCustomContentId(int customContentId) {
        CustomContentId = customContentId;
    }

    public boolean getOpenInSystemBrowser() {
        return OpenInSystemBrowser;
    }

    public void setOpenInSystemBrowser(boolean openInSystemBrowser) {
        OpenInSystemBrowser = openInSystemBrowser;
    }

}
