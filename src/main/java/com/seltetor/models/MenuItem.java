package com.seltetor.models;

import com.seltetor.sdk.BaseVO;
import java.util.List;

public class MenuItem extends BaseVO {

    private static final long serialVersionUID = 1L;

    private String Icon;
    private String Label;
    private String LinkTarget;
    private String Description;
    private String BackgroundColor;
    private String IconColor;
    private String LabelColor;
    private String ImageBackgroundUrl;
    private boolean UseImageBackground;
    private String Size;
    private boolean StackHalfSize;
    private boolean DisplayImage;
    private boolean DisplayTileLabel;
    private boolean IsVisible;
    private boolean IsGated;
    private boolean IsCustomContent;
    private int CustomContentId;
    private String CustomContentType;
    private String CustomContentTargetUrl;
    private String CustomContentScript;
    private List<MenuItemButton> AppComponentButtons;
    private boolean OpenInSystemBrowser;
    private boolean SsoContent;
    private boolean HotelOnly;
    private boolean DelayedTransition;
    private boolean DisableTap;
    private boolean PreventClose;
    private int LiveTileType;
    private String TilePayloadJson;
    private int TargetMobileAppComponentTypeId;
    private String ListingType;
    private boolean ListingShowLocationFilter;

    public MenuItem() {
    }

    public MenuItem(String icon, String label, String linkTarget) {
        Icon = icon;
        Label = label;
        LinkTarget = linkTarget;
    }

    public String getIcon() {
        return Icon;
    }

    public void setIcon(String icon) {
        Icon = icon;
    }

    public String getLabel() {
        return Label;
    }

    public void setLabel(String label) {
        Label = label;
    }

    public String getLinkTarget() {
        return LinkTarget;
    }

    public void setLinkTarget(String linkTarget) {
        LinkTarget = linkTarget;
    }

    public String getDescription() {
        return Description;
    }

    public String getBackgroundColor() {
        return BackgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        BackgroundColor = backgroundColor;
    }

    public String getIconColor() {
        return IconColor;
    }

    public String getLabelColor() {
        return LabelColor;
    }

    public String getImageBackgroundUrl() {
        return ImageBackgroundUrl;
    }

    public boolean getUseImageBackground() {
        return UseImageBackground;
    }

    public String getSize() {
        return Size;
    }

    public boolean getStackHalfSize() {
        return StackHalfSize;
    }

    public void setStackHalfSize(boolean stackHalfSize) {
        StackHalfSize = stackHalfSize;
    }

    public boolean getDisplayImage() {
        return DisplayImage;
    }

    public boolean getDisplayTileLabel() {
        return DisplayTileLabel;
    }

    public void setDisplayTileLabel(boolean displayTileLabel) {
        DisplayTileLabel = displayTileLabel;
    }

    public boolean getIsVisible() {
        return IsVisible;
    }

    public boolean getIsGated() {
        return IsGated;
    }

    public void setIsGated(boolean isGated) {
        IsGated = isGated;
    }

    public boolean isIsCustomContent() {
        return IsCustomContent;
    }

    public void setIsCustomContent(boolean isCustomContent) {
        IsCustomContent = isCustomContent;
    }

    public int getCustomContentId() {
        return CustomContentId;
    }

    public void setCustomContentId(int customContentId) {
        CustomContentId = customContentId;
    }

    public String getCustomContentType() {
        return CustomContentType;
    }

    public void setCustomContentType(String customContentType) {
        CustomContentType = customContentType;
    }

    public String getCustomContentTargetUrl() {
        return CustomContentTargetUrl;
    }

    public void setCustomContentTargetUrl(String customContentTargetUrl) {
        CustomContentTargetUrl = customContentTargetUrl;
    }

    public String getCustomContentScript() {
        return CustomContentScript;
    }

    public List<MenuItemButton> getAppComponentButtons() {
        return AppComponentButtons;
    }

    public boolean isOpenInSystemBrowser() {
        return OpenInSystemBrowser;
    }

    public void setOpenInSystemBrowser(boolean openInSystemBrowser) {
        OpenInSystemBrowser = openInSystemBrowser;
    }

    public boolean isSsoContent() {
        return SsoContent;
    }

    public boolean isHotelOnly() {
        return HotelOnly;
    }

    public boolean getDelayedTransition() {
        return DelayedTransition;
    }

    public void setDelayedTransition(boolean delayedTransition) {
        DelayedTransition = delayedTransition;
    }

    public boolean getDisableTap() {
        return DisableTap;
    }

    public void setDisableTap(boolean disableTap) {
        DisableTap = disableTap;
    }

    public boolean getPreventClose() {
        return PreventClose;
    }

    public void setPreventClose(boolean preventClose) {
        PreventClose = preventClose;
    }

    public int getLiveTileType() {
        return LiveTileType;
    }

    public void setLiveTileType(int liveTileType) {
        LiveTileType = liveTileType;
    }

    public String getTilePayloadJson() {
        return TilePayloadJson;
    }

    public void setTilePayloadJson(String tilePayloadJson) {
        TilePayloadJson = tilePayloadJson;
    }

    public int getTargetMobileAppComponentTypeId() {
        return TargetMobileAppComponentTypeId;
    }

    public void setTargetMobileAppComponentTypeId(int targetMobileAppComponentTypeId) {
        TargetMobileAppComponentTypeId = targetMobileAppComponentTypeId;
    }

    public String getListingType() {
        return ListingType;
    }

    public boolean ListingShowLocationFilter() {
        return ListingShowLocationFilter;
    }

}
