/*
 * Places a widget can appear; Widget maps each unmatched code to Unknown.
 */
package com.seltetor.models.Widgets;

public enum WidgetDisplayLocation {
    Unknown,
    HomeScreen;
}
