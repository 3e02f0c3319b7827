/*
 * Feeds a RecyclerView from a flat list of EventsListAdapterItem entries, each drawn as a header,
 * a separator or an event row. getItemViewType turns each entry's flags into one of three type
 * codes, onCreateViewHolder inflates the matching layout and holder for that code, and
 * onBindViewHolder fills the holder with the entry's data and with colors read from
 * SingleAppConfig. Event rows hide their image, location, date, time and arrow parts when the
 * event lacks that data. When the event has a deep link, tapping the row navigates through
 * MainActivity.
 */
package com.seltetor.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.models.Event;
import com.seltetor.models.MenuItem;
import com.seltetor.utils.ImageUtils;

import java.util.List;

public class EventsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Held by reference as passed in, with no copy, so later changes to the caller's list show
     * only after the adapter is notified.
     */
    private List<EventsListAdapterItem> adapterItems;

    /**
     * Codes returned by getItemViewType and tested in onCreateViewHolder; any code other than
     * TYPE_EVENT or TYPE_HEADER gets the separator layout.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_EVENT = 1;
    private static final int TYPE_SEPARATOR = 2;

    public EventsAdapter(List<EventsListAdapterItem> adapterItems) {
        this.adapterItems = adapterItems;
    }

    @Override
    public int getItemCount() {
        return adapterItems.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        final RecyclerView.ViewHolder vh;

        if (type == TYPE_EVENT) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.events_list_item, parent, false);
            vh = new ItemViewHolder(v);
        } else if (type == TYPE_HEADER) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.events_header, parent, false);
            vh = new HeaderViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.events_separator, parent, false);
            vh = new SeparatorViewHolder(v);
        }

        return vh;
    }

    @Override
    public int getItemViewType(int position) {
        // The header flag is tested first, so an entry marked both header and separator is drawn
        // as a header.
        EventsListAdapterItem adapterItem = adapterItems.get(position);
        if (adapterItem.isHeader()) {
            return TYPE_HEADER;
        } else if (adapterItem.isSeparator()) {
            return TYPE_SEPARATOR;
        } else {
            return TYPE_EVENT;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        EventsListAdapterItem adapterItem = adapterItems.get(position);

        // Branches on the holder class, not the entry flags; this matches because the holder was
        // created from getItemViewType for the same position.
        if (holder instanceof EventsAdapter.ItemViewHolder) {
            EventsAdapter.ItemViewHolder itemHolder = (EventsAdapter.ItemViewHolder) holder;
            // Event rows call methods on this event right away, so an entry with neither flag set
            // needs a non-null event.
            Event event = adapterItem.getEvent();

            // Colors and visibility are set again on every bind because holders are recycled and
            // may still carry another row's state.
            itemHolder.eventItemParent.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("body_background"));

            // The image is loaded only for a non-empty link; an exception from the loader is
            // caught and ignored so the rest of the row still binds.
            if (event.getImageLink() != null && event.getImageLink().length() > 0) {
                try {
                    ImageUtils.LoadImageFromUrl(MainActivity.mainActivityInstance, itemHolder.eventImage, event.getImageLink());
                    itemHolder.eventImage.setVisibility(View.VISIBLE);
                } catch (Exception ex) {  }
            } else {
                // Hiding in the else branch matters for recycled holders, which may still be
                // VISIBLE from an earlier row; the same holds for each GONE below.
                itemHolder.eventImage.setVisibility(View.GONE);
            }

            itemHolder.eventName.setText(event.getName());
            itemHolder.eventName.setTextColor(SingleAppConfig.getInstance().colorForKey("body_heading"));

            if (event.getLocations() != null && event.getLocations().size() > 0) {
                // Joined with a bare comma, so locations "Lobby" and "Pool" show as "Lobby,Pool".
                String locations = String.join(",", event.getLocations());
                itemHolder.eventLocation.setText(locations);
                itemHolder.eventLocation.setTextColor(SingleAppConfig.getInstance().colorForKey("body_heading"));
                itemHolder.eventLocation.setVisibility(View.VISIBLE);
            } else {
                itemHolder.eventLocation.setVisibility(View.GONE);
            }

            // Both dates are formatted as MM/dd/yyyy and the formatted strings are compared, so a
            // start and end on the same day show only the start date, while different days show
            // "start - end".
            if (event.getStartDate() != null) {
                String startDate = event.getStartDate("MM/dd/yyyy");
                String datesString = startDate;

                if (event.getEndDate() != null) {
                    String endDate = event.getEndDate("MM/dd/yyyy");

                    if (!startDate.equals(endDate)) {
                        datesString = startDate + " - " + endDate;
                    }
                }

                itemHolder.eventCalendarIcon.setTextColor(SingleAppConfig.getInstance().colorForKey("body_heading"));
                itemHolder.eventDates.setTextColor(SingleAppConfig.getInstance().colorForKey("body_heading"));
                itemHolder.eventDates.setText(datesString);
                itemHolder.eventDatesHolder.setVisibility(View.VISIBLE);
            } else {
                itemHolder.eventDatesHolder.setVisibility(View.GONE);
            }

            // Times are compared as the strings returned; equal strings show one time, and a
            // missing end time also shows only the start.
            if (event.getStartTime() != null) {
                String startTime = event.getStartTime();
                String timesString = startTime;

                if (event.getEndTime() != null) {
                    String endTime = event.getEndTime();

                    if (!startTime.equals(endTime)) {
                        timesString = startTime + " - " + endTime;
                    }
                }

                itemHolder.eventTimeIcon.setTextColor(SingleAppConfig.getInstance().colorForKey("body_heading"));
                itemHolder.eventTimes.setTextColor(SingleAppConfig.getInstance().colorForKey("body_heading"));
                itemHolder.eventTimes.setText(timesString);
                itemHolder.eventTimesHolder.setVisibility(View.VISIBLE);
            } else {
                itemHolder.eventTimesHolder.setVisibility(View.GONE);
            }

            // The row is tappable only with a non-empty deep link; the listener captures this
            // bind's event, so the link always matches the row.
            if (event.getDeepLink() != null && event.getDeepLink().length() > 0) {
                itemHolder.eventArrowIcon.setTextColor(SingleAppConfig.getInstance().colorForKey("body_heading"));
                itemHolder.eventArrowIcon.setVisibility(View.VISIBLE);

                itemHolder.eventItemParent.setOnClickListener(itemView -> {
                    // The tap builds a gated custom-content MenuItem that targets the deep link
                    // and hands it to the running MainActivity.
                    MenuItem menuItem = new MenuItem();
                    menuItem.setIsGated(true);
                    menuItem.setDelayedTransition(true);
                    menuItem.setIsCustomContent(true);
                    menuItem.setCustomContentTargetUrl(event.getDeepLink());

                    MainActivity.mainActivityInstance.navigate(menuItem);
                });
            } else {
                itemHolder.eventArrowIcon.setVisibility(View.GONE);
                itemHolder.eventItemParent.setOnClickListener(null);
                // setClickable(false) must come after setOnClickListener(null), because setting a
                // listener, even a null one, marks the view clickable.
                itemHolder.eventItemParent.setClickable(false);
            }
        } else if (holder instanceof EventsAdapter.HeaderViewHolder) {
            // Headers take the common button colors; the separator below uses the same background
            // color, so both read as one band.
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.eventsHeaderTitle.setText(adapterItem.getHeaderTitle());
            headerHolder.eventsHeaderTitle.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
            headerHolder.eventsHeaderParent.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
        } else {
            SeparatorViewHolder separatorHolder = (SeparatorViewHolder) holder;
            separatorHolder.separatorView.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
        }
    }

    /**
     * Looks up every child view once, when the holder is created; the date and time views are
     * searched inside their holder layouts, so those ids must sit under them.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout eventItemParent;
        public ImageView eventImage;
        public TextView eventName;
        public TextView eventLocation;
        public LinearLayout eventDatesHolder;
        public TextView eventCalendarIcon;
        public TextView eventDates;
        public LinearLayout eventTimesHolder;
        public TextView eventTimeIcon;
        public TextView eventTimes;
        public TextView eventArrowIcon;

        public ItemViewHolder(View v) {
            super(v);
            eventItemParent = v.findViewById(R.id.event_list_item_parent);
            eventImage = v.findViewById(R.id.event_image);
            eventName = v.findViewById(R.id.event_name);
            eventLocation = v.findViewById(R.id.event_location);

            eventDatesHolder = v.findViewById(R.id.event_dates_holder);
            eventCalendarIcon = eventDatesHolder.findViewById(R.id.event_calendar_icon);
            eventDates = eventDatesHolder.findViewById(R.id.event_dates);

            eventTimesHolder = v.findViewById(R.id.event_times_holder);
            eventTimeIcon = eventTimesHolder.findViewById(R.id.event_time_icon);
            eventTimes = eventTimesHolder.findViewById(R.id.event_times);

            eventArrowIcon = v.findViewById(R.id.event_arrow_icon);
        }
    }

    /**
     * Holds the header's background layout and title view for onBindViewHolder.
     */
    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout eventsHeaderParent;
        public TextView eventsHeaderTitle;

        public HeaderViewHolder(View v) {
            super(v);
            eventsHeaderParent = v.findViewById(R.id.events_header_parent);
            eventsHeaderTitle = v.findViewById(R.id.events_header_title);
        }
    }

    /**
     * The separator's single view, which onBindViewHolder colors with the button background.
     */
    private class SeparatorViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout separatorView;

        public SeparatorViewHolder(View v) {
            super(v);
            separatorView = v.findViewById(R.id.events_separator);
        }
    }
}
