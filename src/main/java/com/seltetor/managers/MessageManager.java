/*
 * Keeps an in-memory list of Message objects in one shared instance and mirrors it to a cache
 * entry keyed by getUrl. loadData fills the list from the cached JSON, and each save or remove
 * changes the list and then rewrites the whole list as JSON.
 */
package com.seltetor.managers;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.seltetor.models.Message;
import com.seltetor.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class MessageManager extends PlanListManager {

    private static final String MESSAGE_LIST_URL = "MessageList";
    /**
     * Created on the first call to getManager and reused afterwards.
     */
    private static MessageManager manager;

    private List<Message> items;

    public static MessageManager getManager() {
        if (MessageManager.manager == null) {
            MessageManager.manager = new MessageManager();
        }

        return MessageManager.manager;
    }

    @Override
    public void loadData(Context context) {
        String jsonStr = CacheManager.getUrlCache(context, getUrl());
        
        // When no cache entry exists, items keeps whatever it held before.
        if (jsonStr != null)
            items = gson.fromJson(jsonStr, new TypeToken<List<Message>>() {}.getType());
    }

    public void saveListingItem(Context context, Message item) {
        if (items == null) {
            items = new ArrayList<>();
        }

        items.add(item);
        String json = gson.toJson(items);
        CacheManager.setUrlCache(context, getUrl(), json);
    }

    public void saveListingItem(Context context, List<Message> messages) {
        // Replaces the list rather than appending to it, copying the given messages into a new
        // list.
        items = new ArrayList<>();
        items.addAll(messages);
        String json = gson.toJson(items);
        CacheManager.setUrlCache(context, getUrl(), json);
    }

    public List<Message> getMessages() {
        return items;
    }

    public void removeAllItems(Context context) {
        items.clear();

        CacheManager.setUrlCache(context, getUrl(), StringUtils.EMPTY);
    }

    public void removeItem(Context context, Message item) {
        // Matching uses Message equality, and only the first equal entry is removed; the cache is
        // rewritten only when something was removed.
        if (items != null && items.contains(item)) {
            items.remove(item);
            String json = gson.toJson(items);
            CacheManager.setUrlCache(context, getUrl(), json);
        }
    }

    @Override
    protected String getUrl() {
        return MESSAGE_LIST_URL;
    }

}
