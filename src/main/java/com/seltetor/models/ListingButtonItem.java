/*
 * Describes one listing button: its ids, label, icon, link, system-browser flag, display order and
 * active flag. It has only getters and no constructor taking values, so its fields can be filled
 * only from inside the class or by reflection.
 */
package com.seltetor.models;

public class ListingButtonItem {
    private int ButtonId;
    private int LocalListingId;
    private String ButtonLabel;
    private String ButtonIcon;
    private String ButtonLink;
    private boolean OpenInSystemBrowser;
    private int DisplayOrder;
    private boolean IsActive;

    public int getButtonId(){
        return ButtonId;
    }

    public int getLocalListingId(){
        return LocalListingId;
    }

    public String getButtonLabel(){
        return ButtonLabel;
    }

    public String getButtonIcon(){
        return ButtonIcon;
    }

    public String getButtonLink(){
        return ButtonLink;
    }

    public boolean getOpenInSystemBrowser(){
        return OpenInSystemBrowser;
    }

    public int getDisplayOrder(){
        return DisplayOrder;
    }

    public boolean getIsActive(){
        return IsActive;
    }
}
