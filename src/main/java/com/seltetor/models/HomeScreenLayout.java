/*
 * Lists the home screen layouts known here: Unknown and Widgets.
 */
package com.seltetor.models;

public enum HomeScreenLayout {
    Unknown,
    Widgets
}
