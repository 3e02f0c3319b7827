package com.seltetor.sdk;

import android.content.Context;

import com.seltetor.models.Weather;

public class WeatherAPI extends BaseAPI {
    private static final String WEATHER_URL = "/weather/current-weather";

    public WeatherAPI(Context context) {
        super(context);
    }

    /**
     * Current weather at the hotel.
     *
     * @param responseCallback http response callback, Weather
     */
    public void weather(HttpCallback responseCallback) {
        execute(WEATHER_URL, 0, getInitParams(), 1, Weather.class, null, responseCallback);
    }

    public void weatherWithCache(HttpCallback responseCallback) {
        executeWithCache(WEATHER_URL, 0, getInitParams(), 1, Weather.class, null, responseCallback);
    }
}
