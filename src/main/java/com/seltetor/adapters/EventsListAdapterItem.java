/*
 * One row for EventsAdapter: an event, a titled header or a separator, chosen by two flags.
 * EventsAdapter tests isHeader first, then isSeparator, and treats any other entry as an event.
 */
package com.seltetor.adapters;

import com.seltetor.models.Event;

public class EventsListAdapterItem {
    private Event Event;
    private boolean IsHeader;
    private boolean IsSeparator;
    private String headerTitle;

    public Event getEvent() {
        return Event;
    }

    public void setEvent(Event event) {
        Event = event;
    }

    /**
     * The header title comes between the two booleans in the argument order; every value goes
     * through its setter.
     */
    public EventsListAdapterItem(Event event, boolean isHeader, String headerTitle, boolean isSeparator) {
        setEvent(event);
        setHeader(isHeader);
        setHeaderTitle(headerTitle);
        setSeparator(isSeparator);
    }

    public boolean isHeader() {
        return IsHeader;
    }

    public void setHeader(boolean header) {
        IsHeader = header;
    }

    public boolean isSeparator() {
        return IsSeparator;
    }

    public void setSeparator(boolean separator) {
        IsSeparator = separator;
    }

    public String getHeaderTitle() {
        return headerTitle;
    }

    public void setHeaderTitle(String headerTitle) {
        this.headerTitle = headerTitle;
    }
}
