/*
 * Holds the bottom sheet settings: day counts for bookings and events, an events limit, a list of
 * items, an all-events link, several color strings for the background, text, tabs and redirect
 * button, and a flag to hide the events tab. Every field is a plain value with a getter and
 * setter. There are no checks, defaults beyond Java's own, or derived values.
 */
package com.seltetor.models.Widgets;

import com.seltetor.sdk.BaseVO;

import java.util.List;

/**
 * API configuration model for the Bottom Sheet widget.
 */
public class BottomSheetConfig extends BaseVO {
    /**
     * The day counts and the events limit default to 0 when unset. Nothing here enforces positive
     * values or relates the limit to the size of the item list.
     */
    private int BookingsNumberOfDays;
    private int EventsNumberOfDays;
    private int EventsLimit;
    /**
     * The list reference is stored and returned as is, so a caller that modifies it changes this
     * config's items. It stays null until setBottomSheetItems is called.
     */
    private List<BottomSheetItem> BottomSheetItems;
    /**
     * Stored as a string; it is not checked for being empty or well formed.
     */
    private String AllEventsLink;
    /**
     * All colors are kept as strings; no parsing or format check happens here.
     */
    private String BackgroundColor;
    private String FontColor;
    /**
     * The active and inactive tabs each get a background color and a font color, four strings in
     * total, all set independently.
     */
    private String ActiveTabBackgroundColor;
    private String ActiveTabFontColor;
    private String InactiveTabBackgroundColor;
    private String InactiveTabFontColor;
    private String RedirectButtonBackgroundColor;
    private String RedirectButtonFontColor;
    /**
     * Defaults to false, so the events tab is not hidden unless it is set.
     */
    private boolean HideEventsTab;

    public int getBookingsNumberOfDays() {
        return BookingsNumberOfDays;
    }

    public void setBookingsNumberOfDays(int bookingsNumberOfDays) {
        BookingsNumberOfDays = bookingsNumberOfDays;
    }

    public int getEventsNumberOfDays() {
        return EventsNumberOfDays;
    }

    public void setEventsNumberOfDays(int eventsNumberOfDays) {
        EventsNumberOfDays = eventsNumberOfDays;
    }

    public int getEventsLimit() {
        return EventsLimit;
    }

    public void setEventsLimit(int eventsLimit) {
        EventsLimit = eventsLimit;
    }

    public List<BottomSheetItem> getBottomSheetItems() {
        return BottomSheetItems;
    }

    /**
     * Stores the given list as is; passing null clears the items.
     */
    public void setBottomSheetItems(List<BottomSheetItem> bottomSheetItems) {
        BottomSheetItems = bottomSheetItems;
    }

    public String getAllEventsLink() {
        return AllEventsLink;
    }

    public void setAllEventsLink(String allEventsLink) {
        AllEventsLink = allEventsLink;
    }

    public String getBackgroundColor() {
        return BackgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        BackgroundColor = backgroundColor;
    }

    public String getFontColor() {
        return FontColor;
    }

    public void setFontColor(String fontColor) {
        FontColor = fontColor;
    }

    public String getActiveTabBackgroundColor() {
        return ActiveTabBackgroundColor;
    }

    public void setActiveTabBackgroundColor(String activeTabBackgroundColor) {
        ActiveTabBackgroundColor = activeTabBackgroundColor;
    }

    public String getActiveTabFontColor() {
        return ActiveTabFontColor;
    }

    public void setActiveTabFontColor(String activeTabFontColor) {
        ActiveTabFontColor = activeTabFontColor;
    }

    public String getInactiveTabBackgroundColor() {
        return InactiveTabBackgroundColor;
    }

    public void setInactiveTabBackgroundColor(String inactiveTabBackgroundColor) {
        InactiveTabBackgroundColor = inactiveTabBackgroundColor;
    }

    public String getInactiveTabFontColor() {
        return InactiveTabFontColor;
    }

    public void setInactiveTabFontColor(String inactiveTabFontColor) {
        InactiveTabFontColor = inactiveTabFontColor;
    }

    public String getRedirectButtonBackgroundColor() {
        return RedirectButtonBackgroundColor;
    }

    public void setRedirectButtonBackgroundColor(String redirectButtonBackgroundColor) {
        RedirectButtonBackgroundColor = redirectButtonBackgroundColor;
    }

    public String getRedirectButtonFontColor() {
        return RedirectButtonFontColor;
    }

    public void setRedirectButtonFontColor(String redirectButtonFontColor) {
        RedirectButtonFontColor = redirectButtonFontColor;
    }

    public boolean isHideEventsTab() {
        return HideEventsTab;
    }

    public void setHideEventsTab(boolean hideEventsTab) {
        HideEventsTab = hideEventsTab;
    }
}
