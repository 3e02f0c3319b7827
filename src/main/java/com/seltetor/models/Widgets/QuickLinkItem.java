/*
 * Describes one quick link: ids for the item, client and widget, a URL, icon and label text, three
 * color strings, a gating flag, a target component type id, a system browser flag and an order
 * value. Every field is a plain value with accessors and no checks or conversions.
 */
package com.seltetor.models.Widgets;

import com.seltetor.sdk.BaseVO;

public class QuickLinkItem extends BaseVO {
    private int QuickLinkItemId;
    private int ClientId;
    private int WidgetId;
    /**
     * The URL is stored as a string; nothing here checks its format or whether it is empty.
     */
    private String QuickLinkUrl;
    private String QuickLinkIcon;
    private String QuickLinkLabel;
    /**
     * The background, label and icon colors are three independent strings; none is parsed or given
     * a default here.
     */
    private String QuickLinkBackgroundColor;
    private String QuickLinkLabelColor;
    private String QuickLinkIconColor;
    /**
     * Defaults to false when unset.
     */
    private boolean IsGated;
    /**
     * Raw integer id with no mapping to an enum in this class; it is 0 when unset.
     */
    private int TargetMobileAppComponentTypeId;
    /**
     * Defaults to false. It is set independently of the URL and the target id, so all three may
     * hold values at once.
     */
    private boolean OpenInSystemBrowser;
    /**
     * Stored as given; nothing here sorts items or rejects duplicate order values.
     */
    private int ItemOrder;

    public int getQuickLinkItemId() {
        return QuickLinkItemId;
    }

    public void setQuickLinkItemId(int quickLinkItemId) {
        QuickLinkItemId = quickLinkItemId;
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

    public String getQuickLinkIcon() {
        return QuickLinkIcon;
    }

    public void setQuickLinkIcon(String quickLinkIcon) {
        QuickLinkIcon = quickLinkIcon;
    }

    public String getQuickLinkLabel() {
        return QuickLinkLabel;
    }

    public void setQuickLinkLabel(String quickLinkLabel) {
        QuickLinkLabel = quickLinkLabel;
    }

    public String getQuickLinkUrl() {
        return QuickLinkUrl;
    }

    public void setQuickLinkUrl(String quickLinkUrl) {
        QuickLinkUrl = quickLinkUrl;
    }

    public String getQuickLinkBackgroundColor() {
        return QuickLinkBackgroundColor;
    }

    public void setQuickLinkBackgroundColor(String quickLinkBackgroundColor) {
        QuickLinkBackgroundColor = quickLinkBackgroundColor;
    }

    public String getQuickLinkLabelColor() {
        return QuickLinkLabelColor;
    }

    public void setQuickLinkLabelColor(String quickLinkLabelColor) {
        QuickLinkLabelColor = quickLinkLabelColor;
    }

    public String getQuickLinkIconColor() {
        return QuickLinkIconColor;
    }

    public void setQuickLinkIconColor(String quickLinkIconColor) {
        QuickLinkIconColor = quickLinkIconColor;
    }

    public boolean isGated() {
        return IsGated;
    }

    public void setGated(boolean gated) {
        IsGated = gated;
    }

    public int getTargetMobileAppComponentTypeId() {
        return TargetMobileAppComponentTypeId;
    }

    public void setTargetMobileAppComponentTypeId(int targetMobileAppComponentTypeId) {
        TargetMobileAppComponentTypeId = targetMobileAppComponentTypeId;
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
