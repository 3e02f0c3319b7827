/*
 * Describes one app screen by id, name, an Android fragment identifier held as text and a
 * ScreenConfigDetails object, through plain getter/setter pairs. Unlike the other models here, it
 * does not extend BaseVO.
 */
package com.seltetor.models;

public class Screen {
    private int ScreenId;
    private String ScreenName;
    /**
     * Only the text is stored; no class lookup or fragment creation happens here.
     */
    private String AndroidFragment;
    private ScreenConfigDetails ScreenConfigDetails;
    public int getScreenId() {
        return ScreenId;
    }

    public void setScreenId(int screenId) {
        this.ScreenId = screenId;
    }

    public String getScreenName() {
        return ScreenName;
    }

    public void setScreenName(String screenName) {
        this.ScreenName = screenName;
    }

    public String getAndroidFragment() {
        return AndroidFragment;
    }

    public void setAndroidFragment(String androidFragment) {
        this.AndroidFragment = androidFragment;
    }

    public ScreenConfigDetails getScreenConfigDetails() {
        return ScreenConfigDetails;
    }

    public void setScreenConfigDetails(ScreenConfigDetails screenConfigDetails) {
        this.ScreenConfigDetails = screenConfigDetails;
    }
}
