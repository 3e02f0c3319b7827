/*
 * Singleton that holds the packing list in memory and mirrors it to the cache as Gson JSON under a
 * fixed key. Saves and removals rewrite the whole stored list, while reordering changes only
 * memory. The list stays null until loadData finds cached data or an item is saved.
 */
package com.seltetor.managers;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.seltetor.models.PackingItem;
import com.seltetor.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class PackingItemManager extends PlanListManager {

    private static final String PACING_LIST_URL = "PackingItemList";
    private static PackingItemManager manager;

    private List<PackingItem> items;

    public static PackingItemManager getManager() {
        if (PackingItemManager.manager == null) {
            PackingItemManager.manager = new PackingItemManager();
        }

        return PackingItemManager.manager;
    }

    @Override
    public void loadData(Context context) {
        String jsonStr = CacheManager.getUrlCache(context, getUrl());
        if (jsonStr != null) {
            items = gson.fromJson(jsonStr, new TypeToken<List<PackingItem>>() {}.getType());
        }
    }

    public void saveListingItem(Context context, PackingItem item) {
        if (items == null) {
            items = new ArrayList<>();
        }

        // Appends without a duplicate check, so the same item can be listed twice.
        items.add(item);
        String json = gson.toJson(items);
        CacheManager.setUrlCache(context, getUrl(), json);
    }

    public List<PackingItem> getPackingItems() {
        return items;
    }

    public void removeAllItems(Context context) {
        if (items == null)
            return;

        int size = items.size();
        // Removes the head size times, emptying the same list object, so any list returned earlier
        // by getPackingItems also becomes empty.
        for (int i = size ; i > 0 ; i--) {
            items.remove(0);
        }

        CacheManager.setUrlCache(context, getUrl(), StringUtils.EMPTY);
    }

    public void removeItem(Context context, PackingItem item) {
        if (items != null && items.contains(item)) {
            items.remove(item);
            String json = gson.toJson(items);
            CacheManager.setUrlCache(context, getUrl(), json);
        }
    }

    /**
     * Moves one item rather than swapping two. For [A, B, C], switchPosition(0, 2) removes A to
     * give [B, C], then inserts it at index 2 to give [B, C, A]. The new order is stored only when
     * a later save or removal rewrites the JSON.
     */
    public void switchPosition(int indexFrom, int indexTo) {
        if (items != null) {
            if (items.size() > indexFrom && items.size() > indexTo) {
                PackingItem item = items.get(indexFrom);
                items.remove(indexFrom);
                items.add(indexTo, item);
            }
        }
    }

    @Override
    protected String getUrl() {
        return PACING_LIST_URL;
    }

}
