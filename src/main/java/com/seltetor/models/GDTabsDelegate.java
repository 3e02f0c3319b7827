/*
 * Callback fired when a tab is chosen, receiving the tab's index and its item.
 */
package com.seltetor.models;

public interface GDTabsDelegate {
    void onTabSelected(int index, GDTabItem item);
}
