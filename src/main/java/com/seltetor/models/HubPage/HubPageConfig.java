/*
 * Holds hub page display settings: client and component type ids, a layout id, header image text
 * and colors, overlay and button flags, and a text block flag. Besides the plain accessors,
 * HubPageLayoutType() turns the stored layout id into a HubPageLayoutType constant. Any id other
 * than 1, 2 or 3 falls back to the default constant.
 */
package com.seltetor.models.HubPage;

import com.seltetor.sdk.BaseVO;

public class HubPageConfig extends BaseVO {
    private int ClientId;
    private int MobileAppComponentTypeId;
    /**
     * Raw layout id. getHubPageLayoutType and setHubPageLayoutType read and write this int
     * directly, while HubPageLayoutType() derives the enum form from it. Both views stay in step
     * because they share this one field.
     */
    private int HubPageLayoutTypeId;
    private String HeaderImagePath;
    private String HeaderImageTitle;
    private String HeaderImageTitleColor;
    /**
     * The overlay flag and the overlay color are separate fields; nothing here ties the color to
     * the flag being true.
     */
    private boolean HasHeaderImageOverlay;
    private String HeaderImageOverlayColor;
    private boolean HasRoundedItemButtons;
    /**
     * Defaults to false when unset.
     */
    private boolean TextBlockActive;

    public int getClientId() { return ClientId; }
    public void setClientId(int clientId) { ClientId = clientId; }

    public int getMobileAppComponentTypeId() { return MobileAppComponentTypeId; }
    public void setMobileAppComponentTypeId(int mobileAppComponentTypeId) { MobileAppComponentTypeId = mobileAppComponentTypeId; }

    public int getHubPageLayoutType() { return HubPageLayoutTypeId; }
    public void setHubPageLayoutType(int hubPageLayoutType) { HubPageLayoutTypeId = hubPageLayoutType; }

    public String getHeaderImagePath() { return HeaderImagePath; }
    public void setHeaderImagePath(String headerImagePath) { HeaderImagePath = headerImagePath; }

    public String getHeaderImageTitle() { return HeaderImageTitle; }
    public void setHeaderImageTitle(String headerImageTitle) { HeaderImageTitle = headerImageTitle; }

    public String getHeaderImageTitleColor() { return HeaderImageTitleColor; }
    public void setHeaderImageTitleColor(String headerImageTitleColor) { HeaderImageTitleColor = headerImageTitleColor; }

    public boolean hasHeaderImageOverlay() { return HasHeaderImageOverlay; }
    public void setHasHeaderImageOverlay(boolean hasHeaderImageOverlay) { HasHeaderImageOverlay = hasHeaderImageOverlay; }

    public String getHeaderImageOverlayColor() { return HeaderImageOverlayColor; }
    public void setHeaderImageOverlayColor(String headerImageOverlayColor) { HeaderImageOverlayColor = headerImageOverlayColor; }

    public boolean hasRoundedItemButtons() { return HasRoundedItemButtons; }
    public void setHasRoundedItemButtons(boolean hasRoundedItemButtons) { HasRoundedItemButtons = hasRoundedItemButtons; }

    /**
     * Maps the id on every call. 1 gives one column, 2 gives two columns and 3 gives three
     * columns. 0 (the value when unset) or any other value, such as 4 or -1, yields
     * HubPageLayoutTypeDefault, so an unknown id never throws.
     */
    public HubPageLayoutType HubPageLayoutType() {
        switch (HubPageLayoutTypeId) {
            case 1:
                return HubPageLayoutType.HubPageLayoutTypeOneColumn;
            case 2:
                return HubPageLayoutType.HubPageLayoutTypeTwoColumns;
            case 3:
                return HubPageLayoutType.HubPageLayoutTypeThreeColumns;
            default:
                return HubPageLayoutType.HubPageLayoutTypeDefault;
        }
    }

    public boolean isTextBlockActive() { return TextBlockActive; }
    public void setTextBlockActive(boolean textBlockActive) { TextBlockActive = textBlockActive; }
}
