/*
 * Widget kinds; Widget maps codes 1 to 4 onto the named constants.
 */
package com.seltetor.models.Widgets;

public enum WidgetType {
    Unknown,
    HelloMember,
    ImageCarousel,
    QuickLinks,
    BottomSheet
}
