/*
 * Maps formatted day strings to itinerary items and keeps them in calendar order, not alphabetical
 * order, by parsing each key with the "EEE / MMM dd, yyyy" pattern.
 */
package com.seltetor.managers;

import com.seltetor.models.ItineraryItem;
import com.seltetor.utils.DateUtils;

import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

public class DateKeyTreeMap extends TreeMap<String, List<ItineraryItem>> {
	private static final long serialVersionUID = 1L;
	private static Comparator<String> comparator = new Comparator<String>() {

        @Override
        public int compare(String lhs, String rhs) {
            // Keys that parse to the same day compare as 0, so the map holds them as one key.
            Date date1 = DateUtils.getDateFromString(lhs, "EEE / MMM dd, yyyy");
            Date date2 = DateUtils.getDateFromString(rhs, "EEE / MMM dd, yyyy");

            if (date1.after(date2))
                return 1;
            else if (date1.before(date2))
                return -1;
            else
                return 0;
        }
    };

    public DateKeyTreeMap() {
		super(comparator);
	}

}
