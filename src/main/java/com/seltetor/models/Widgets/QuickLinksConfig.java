/*
 * Wraps the list of quick link items. The list reference is stored and returned as is, and it
 * stays null until set.
 */
package com.seltetor.models.Widgets;

import com.seltetor.sdk.BaseVO;

import java.util.List;

public class QuickLinksConfig extends BaseVO {
    private List<QuickLinkItem> QuickLinkItems;

    public List<QuickLinkItem> getQuickLinkItems() {
        return QuickLinkItems;
    }

    public void setQuickLinkItems(List<QuickLinkItem> quickLinkItems) {
        QuickLinkItems = quickLinkItems;
    }
}
