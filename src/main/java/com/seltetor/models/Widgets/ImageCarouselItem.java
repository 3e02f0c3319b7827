/*
 * Describes one carousel image: its own id, client and widget ids, an image path, a link URL,
 * flags for gating and for opening in the system browser, and an order value. It only stores these
 * values; nothing here sorts items or acts on the flags.
 */
package com.seltetor.models.Widgets;

import com.seltetor.sdk.BaseVO;

public class ImageCarouselItem extends BaseVO {
    private int ImageCarouselItemId;
    private int ClientId;
    private int WidgetId;
    private String ImagePath;
    /**
     * The link is kept as a string and may be null or empty; no URL parsing happens here.
     */
    private String ImageLinkUrl;
    /**
     * Both flags default to false when unset and are set independently.
     */
    private boolean IsGated;
    private boolean OpenInSystemBrowser;
    /**
     * Stored as given, with no check for duplicates or gaps. Any ordering must be applied by
     * whoever reads the list, for example by sorting items with orders 3, 1, 2 into 1, 2, 3.
     */
    private int ItemOrder;

    public int getImageCarouselItemId() {
        return ImageCarouselItemId;
    }

    public void setImageCarouselItemId(int imageCarouselItemId) {
        ImageCarouselItemId = imageCarouselItemId;
    }

    public int getClientId() {
        return ClientId;
    }

    public void setClientId(int clientId) {
        ClientId = clientId;
    }

    public int getWidgetId() {
        return WidgetId;
    }

    public void setWidgetId(int widgetId) {
        WidgetId = widgetId;
    }

    public String getImagePath() {
        return ImagePath;
    }

    public void setImagePath(String imagePath) {
        ImagePath = imagePath;
    }

    public String getImageLinkUrl() {
        return ImageLinkUrl;
    }

    public void setImageLinkUrl(String imageLinkUrl) {
        ImageLinkUrl = imageLinkUrl;
    }

    public boolean isGated() {
        return IsGated;
    }

    public void setGated(boolean gated) {
        IsGated = gated;
    }

    public boolean isOpenInSystemBrowser() {
        return OpenInSystemBrowser;
    }

    public void setOpenInSystemBrowser(boolean openInSystemBrowser) {
        OpenInSystemBrowser = openInSystemBrowser;
    }

    public int getItemOrder() {
        return ItemOrder;
    }

    public void setItemOrder(int itemOrder) {
        ItemOrder = itemOrder;
    }
}
