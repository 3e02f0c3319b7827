/*
 * Callbacks for refreshing, expanding and collapsing the bottom sheet.
 */
package com.seltetor.widgets;

public interface BottomSheetWidgetListener {
    void refreshBottomSheet();
    void expandBottomSheet();
    void retractBottomSheet();
}
