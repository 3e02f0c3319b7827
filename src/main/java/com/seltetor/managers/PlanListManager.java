/*
 * Base for list managers that store their items as Gson JSON in the cache, under the key each
 * subclass returns from getUrl.
 */
package com.seltetor.managers;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public abstract class PlanListManager {

    protected Gson gson;

    public PlanListManager() {
        gson = new GsonBuilder().setDateFormat("EEE '/' MMM dd',' yyyy").create();
    }

    protected abstract String getUrl();

    public abstract void loadData(Context context);
}
