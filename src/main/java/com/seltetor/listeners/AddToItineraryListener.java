/*
 * Click handler that saves an itinerary item through ItineraryListManager under a date it gets in
 * one of three ways: a dialog listing given event start dates, a date picker opened on today, or a
 * preset date when the picker is turned off. After saving, it relabels the button, or the layout's
 * text view, as already in the itinerary. It also removes the click listener, so the item cannot
 * be saved twice. Which control is updated depends on the constructor used.
 */
package com.seltetor.listeners;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.managers.ItineraryListManager;
import com.seltetor.models.Event;
import com.seltetor.models.ItineraryItem;
import com.seltetor.utils.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class AddToItineraryListener implements View.OnClickListener {
    private ItineraryItem item;
    private Context context;
    private Button addToItinerary;
    private LinearLayout addToItineraryView;
    private TextView addToItineraryTextView;
    private List<Event.EventDate> eventDateList;
    /**
     * When false, onClick skips both dialogs and saves under addDate, which must be set first
     * through setAddDate; a null date is passed on as is.
     */
    private boolean showTimePicker = true;
    private Date addDate;

    public AddToItineraryListener(Context context, ItineraryItem item, Button addToItinerary) {
        // No event dates, so a click falls back to the date picker.
        this(context, item, addToItinerary, null);
    }

    public AddToItineraryListener(Context context, ItineraryItem item, Button addToItinerary, List<Event.EventDate> eventDateList) {
        this.context = context;
        this.item = item;
        this.addToItinerary = addToItinerary;
        this.eventDateList = eventDateList;

        addToItineraryView = null;
        addToItineraryTextView = null;
    }

    /**
     * Layout form: event dates are unused here, so a click opens the date picker unless
     * showTimePicker is off.
     */
    public AddToItineraryListener(Context context, ItineraryItem item, LinearLayout addToItineraryView, TextView addToItineraryTextView) {
        this.context = context;
        this.item = item;
        this.addToItineraryView = addToItineraryView;
        this.addToItineraryTextView = addToItineraryTextView;

        this.addToItinerary = null;
        this.eventDateList = null;

        //make sure item is not already added
        if (ItineraryListManager.getManager().inItinerary(this.item)) {
            this.addToItineraryTextView.setText(context.getString(R.string.in_itineraty));
            this.addToItineraryView.setOnClickListener(null);
        }
    }

    private void addToItinerary(Date date) {

            ItineraryListManager.getManager().saveListingItem(context, date, item);

            // Each constructor sets only one of the two controls, so a single branch applies when
            // the caller passed a non-null control.
            if (addToItinerary != null) {
                addToItinerary.setText(context.getString(R.string.in_itineraty));
                addToItinerary.setOnClickListener(null);
            } else if (addToItineraryView != null) {
                addToItineraryTextView.setText(context.getString(R.string.in_itineraty));
                addToItineraryView.setOnClickListener(null);
            }
    }

    @Override
    public void onClick(View view) {
        if (showTimePicker) {
            if (eventDateList != null && eventDateList.size() > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
                builder.setTitle("");
                List<String> dateList = new ArrayList<String>();
                for (Event.EventDate eventDate : eventDateList) {
                    String dateString = DateUtils.getDateString(eventDate.getStartDate(), "EEE, MMM dd, yyyy");

                    Calendar startDateCalendar = GregorianCalendar.getInstance();
                    startDateCalendar.setTime(eventDate.getStartDate());

                    int hourOfDay = startDateCalendar.get(Calendar.HOUR_OF_DAY);

                    // The time is appended only when the hour is not zero. A 19:30 start adds ':
                    // 7:30 PM', while a 00:45 start shows the date alone even though its minutes
                    // are set.
                    if (hourOfDay > 0) {
                        dateString += ": " + DateUtils.getDateString(eventDate.getStartDate(), "h:mm a");
                    }

                    dateList.add(dateString);
                }
                builder.setItems(dateList.toArray(new CharSequence[dateList.size()]),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                dialog.dismiss();
                                // Labels were built in list order, so the tapped index selects the
                                // matching EventDate.
                                Event.EventDate eventDate = eventDateList.get(whichButton);
                                addToItinerary(eventDate.getStartDate());
                            }
                        });

                builder.show();
            } else {
                DatePickerDialog dialog = new DatePickerDialog(context, dateListener, Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
                dialog.show();
            }
        } else {
            addToItinerary(addDate);
        }
    }

    DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            Calendar cal = Calendar.getInstance();
            // set() changes only year, month and day, so the saved date keeps the current time of
            // day from getInstance; monthOfYear is zero-based as the picker reports it.
            cal.set(year, monthOfYear, dayOfMonth);
            Date selectedDate = cal.getTime();
            addToItinerary(selectedDate);
        }
    };

    public boolean isShowTimePicker() {
        return showTimePicker;
    }

    public void setShowTimePicker(boolean showTimePicker) {
        this.showTimePicker = showTimePicker;
    }

    public Date getAddDate() {
        return addDate;
    }

    public void setAddDate(Date addDate) {
        this.addDate = addDate;
    }
}
