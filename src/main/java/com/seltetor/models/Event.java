/*
 * Holds one event with raw date-time strings and turns them, and its description, into display
 * text. The start and end strings must contain a 'T'. The date getters keep the part before it and
 * reformat that part with DateUtils. getDiscountContent builds a bulleted list from the nested
 * EventDate entries, which parse their own strings into Date objects. getDiscountDate reads
 * resources through MainActivity.mainActivityInstance, so that instance must be set first.
 */
package com.seltetor.models;

import android.content.Context;

import com.seltetor.R;
import com.seltetor.fragments.MainActivity;
import com.seltetor.sdk.BaseVO;
import com.seltetor.utils.DateUtils;
import com.seltetor.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class Event extends BaseVO {
    private static final long serialVersionUID = 1L;

    private String Name;
    private String Description;
    private String EndDate;
    private String StartDate;
    private String Website;
    private String WebsiteLabel;
    private boolean UseInternalWebBrowser;
    private boolean HideEndDate;
    private List<EventDate> EventDates;
    private String StartTime;
    private String EndTime;
    private String ImageLink;
    private List<String> Locations;
    private String DeepLink;

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    /**
     * With one or more event dates, returns the description (if non-empty), a blank line, the
     * upcoming-dates heading and one bullet per entry in stored order. With an empty list it
     * returns Description as is, which may be null. A null list throws at size().
     */
    public String getDiscountContent(Context context) {
        if (getFutureEventDates().size() > 0) {
            String content = "";

            if (!StringUtils.isEmpty(Description)) {
                content += Description + "\n\n";
            }

            content += context.getString(R.string.upcoming_dates) + "\n";

            for (EventDate evt : getFutureEventDates()) {
                content += "\u2022 " + DateUtils.getDateString(evt.getStartDate(), "EEE, MMM dd, yyyy");

                Calendar cal = GregorianCalendar.getInstance();
                cal.setTime(evt.getStartDate());

                // The clock time is added only when the start hour is not 0. A start at 19:30 adds
                // ": 7:30 PM", while a start at 00:45 adds nothing and reads as date-only.
                if (cal.get(Calendar.HOUR_OF_DAY) > 0) {
                    content += ": " + DateUtils.getDateString(evt.getStartDate(), "h:mm a");
                }

                content += "\n";
            }

            return content;
        } else {
            return Description;
        }
    }

    public void setDiscountContent(String discountContent) {
        Description = discountContent;
    }

    /**
     * Keeps the text before the first 'T'. A null value throws, and so does one with no 'T', since
     * indexOf gives -1 and substring(0, -1) is out of range.
     */
    public String getEndDate() {
        return EndDate.substring(0, EndDate.indexOf("T"));
    }

    public String getEndDate(String format) {
        return DateUtils.getDateString(EndDate.substring(0, EndDate.indexOf("T")), "yyyy-MM-dd", format);
    }

    public void setEndDate(String endDate) {
        EndDate = endDate;
    }

    public String getStartDate() {
        return StartDate.substring(0, StartDate.indexOf("T"));
    }

    public String getStartDate(String format) {
        return DateUtils.getDateString(StartDate.substring(0, StartDate.indexOf("T")), "yyyy-MM-dd", format);
    }

    public void setStartDate(String startDate) {
        StartDate = startDate;
    }

    /**
     * Renders both ends in the caller's format and replaces any end equal to today with the today
     * resource string. It returns one label when the end is hidden or both labels match.
     */
    public String getDiscountDate(String format) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        String sStartDate = DateUtils.getDateString(StartDate.substring(0, StartDate.indexOf("T")), "yyyy-MM-dd", format);
        String sEndDate = DateUtils.getDateString(EndDate.substring(0, EndDate.indexOf("T")), "yyyy-MM-dd", format);
        // Today is written as yyyy-MM-dd in the default time zone, then converted like the event
        // dates so all three compare alike. Because the comparison comes after formatting, a
        // pattern without a day, such as "MMM yyyy", matches any date in the current month.
        String today = DateUtils.getDateString(sdf.format(new Date()), "yyyy-MM-dd", format);

        if (sStartDate.equals(today)) {
            sStartDate = MainActivity.mainActivityInstance.getResources().getString(R.string.today);
        }

        if (sEndDate.equals(today)) {
            sEndDate = MainActivity.mainActivityInstance.getResources().getString(R.string.today);
        }

        // If start and end are both today, both hold the same resource string, so only one is
        // shown.
        if (getHideEndDate() || sStartDate.equals(sEndDate)) {
            return sStartDate;
        } else {
            return sStartDate + " - " + sEndDate;
        }
    }

    public String getWebsite() {
        return Website;
    }

    public void setWebsite(String website) {
        Website = website;
    }

    public String getWebsiteLabel() {
        return WebsiteLabel;
    }

    public void setWebsiteLabel(String websiteLabel) {
        WebsiteLabel = websiteLabel;
    }

    public boolean useInternalWebBrowser() {
        return UseInternalWebBrowser;
    }

    public void setUseInternalWebBrowser(boolean useInternalWebBrowser) {
        UseInternalWebBrowser = useInternalWebBrowser;
    }

    public boolean getHideEndDate() {
        return HideEndDate;
    }

    public void setHideEndDate(boolean hideEndDate) {
        HideEndDate = hideEndDate;
    }

    public List<EventDate> getFutureEventDates() {
        return EventDates;
    }

    public void setEventDates(List<EventDate> eventDates) {
        EventDates = eventDates;
    }

    public String getStartTime() {
        return StartTime;
    }

    public void setStartTime(String startTime) {
        StartTime = startTime;
    }

    public String getEndTime() {
        return EndTime;
    }

    public void setEndTime(String endTime) {
        EndTime = endTime;
    }

    /**
     * A null or empty start gives "" whatever EndTime holds, and a missing end gives the start
     * alone. For example, "9:00" and "17:00" give "9:00 - 17:00".
     */
    public String getDiscountTimes() {
        if (StartTime == null || StartTime.length() == 0) {
            return "";
        } else if (EndTime == null || EndTime.length() == 0) {
            return StartTime;
        } else {
            return StartTime + " - " + EndTime;
        }
    }

    public String getImageLink() {
        return ImageLink;
    }

    public void setImageLink(String imageLink) {
        ImageLink = imageLink;
    }

    public List<String> getLocations() {
        return Locations;
    }

    public void setLocations(List<String> locations) {
        Locations = locations;
    }

    public String getDeepLink() {
        return DeepLink;
    }

    public void setDeepLink(String deepLink) {
        DeepLink = deepLink;
    }

    /**
     * This is a non-static inner class, so each instance references an enclosing Event. Its
     * getters parse the stored strings as yyyy-MM-dd'T'HH:mm:ss on every call.
     */
    public class EventDate extends BaseVO {
        private String StartDate;
        private String EndDate;
        private int LocalEventId;

        public int getLocalEventId() {
            return LocalEventId;
        }

        public void setLocalEventId(int localEventId) {
            LocalEventId = localEventId;
        }

        public Date getStartDate() {
            return DateUtils.getDateFromString(StartDate, "yyyy-MM-dd'T'HH:mm:ss");
        }

        public void setStartDate(String startDate) {
            StartDate = startDate;
        }

        public Date getEndDate() {
            return DateUtils.getDateFromString(EndDate, "yyyy-MM-dd'T'HH:mm:ss");
        }

        public void setEndDate(String endDate) {
            EndDate = endDate;
        }
    }
}
