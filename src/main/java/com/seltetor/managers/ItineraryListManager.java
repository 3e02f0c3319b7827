/*
 * Singleton that holds the itinerary as a date-ordered map of day strings to item lists, mirrored
 * to the cache as Gson JSON under a fixed key. loadData fills the map from the cache, and each add
 * or remove rewrites the whole JSON. Until then the map is null, and the queries treat it as
 * empty.
 */
package com.seltetor.managers;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.seltetor.models.ItineraryItem;
import com.seltetor.utils.DateUtils;
import com.seltetor.utils.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ItineraryListManager extends PlanListManager {

    private static final String ITINERARY_LIST_URL = "ItineraryList";

    private static ItineraryListManager manager;

    private DateKeyTreeMap items;

    public static ItineraryListManager getManager() {
        if (ItineraryListManager.manager == null) {
            ItineraryListManager.manager = new ItineraryListManager();
        }

        return ItineraryListManager.manager;
    }

    @Override
    public void loadData(Context context) {
        String jsonStr = CacheManager.getUrlCache(context, getUrl());
        if (jsonStr != null)
            items = gson.fromJson(jsonStr, new TypeToken<DateKeyTreeMap>() {}.getType());
    }

    public void saveListingItem(Context context, Date date, ItineraryItem item) {
        // Uses the pattern the map's comparator parses, with an English locale, so the key sorts
        // by date.
        String strDate = DateUtils.getDateString(date, "EEE / MMM dd, yyyy", Locale.ENGLISH);
        if (items == null)
            items = new DateKeyTreeMap();

        // Duplicates are checked by name within one day only, so the same name may appear on
        // different days.
        if (items.containsKey(strDate)) {
            boolean exist = false;
            for (ItineraryItem item1 : items.get(strDate)) {
                if (item1.getName().equals(item.getName()))
                    exist = true;
            }
            if (!exist) {
                items.get(strDate).add(item);
            }
        } else {
            List<ItineraryItem> itemList = new ArrayList<>();
            itemList.add(item);
            items.put(strDate, itemList);
        }
        String json = gson.toJson(items);
        CacheManager.setUrlCache(context, getUrl(), json);
    }

    /**
     * Matches by name across every day, the same test saveListingItem uses for duplicates.
     */
    public boolean inItinerary(ItineraryItem item)  {
        if (items == null || items.isEmpty())
            return false;

        for (String key : items.keySet()) {
            for (ItineraryItem item1 : items.get(key)) {
                if (item1.getName().equals(item.getName()))
                    return true;
            }

        }
        return false;
    }

    public void removeAllItems(Context context) {
        if (items == null)
            return;

        items.clear();
        CacheManager.setUrlCache(context, getUrl(), StringUtils.EMPTY);
    }

    public void removeItem(Context context, ItineraryItem item) {
        if (items == null)
            return;

        for (String key : items.keySet()) {
            List<ItineraryItem> itineraryItems = items.get(key);
            // Matching here goes through ItineraryItem.equals, not the name comparison used
            // elsewhere.
            if (itineraryItems.contains(item)) {
                // Removing the last item also drops its day key, so no empty day lists remain.
                // Either branch breaks out of the keySet loop right after changing the map, so
                // only the first day holding the item is affected.
                if (itineraryItems.size() == 1) {
                    items.remove(key);
                    break;
                } else {
                    itineraryItems.remove(item);
                    break;
                }
            }
        }

        // The JSON is rewritten even when nothing matched.
        String json = gson.toJson(items);
        CacheManager.setUrlCache(context, getUrl(), json);
    }

    /**
     * Returns the live map, or null; changes made through it are stored only at the next save or
     * remove.
     */
    public DateKeyTreeMap getItineraryItems() {
        return items;
    }

    public boolean isEmpty() {
        if (items == null)
            return true;
        return items.size() == 0;
    }

    @Override
    protected String getUrl() {
        return ITINERARY_LIST_URL;
    }

}
