/*
 * Stores five strings, RoomEngine, GolfEngine, Registration, Weather and WelcomePacket, each with
 * a plain getter and setter. No value is checked or transformed, so each one stays null until set,
 * and callers must handle that before use.
 */
package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

public class ExternalPageLink extends BaseVO {
    private static final long serialVersionUID = 1L;

    private String RoomEngine;
    private String GolfEngine;
    private String Registration;
    private String Weather;
    private String WelcomePacket;

    public String getRoomEngine() {
        return RoomEngine;
    }

    public void setRoomEngine(String roomEngine) {
        RoomEngine = roomEngine;
    }

    public String getGolfEngine() {
        return GolfEngine;
    }

    public void setGolfEngine(String golfEngine) {
        GolfEngine = golfEngine;
    }

    public String getRegistration() {
        return Registration;
    }

    public void setRegistration(String registration) {
        Registration = registration;
    }

    public String getWeather() {
        return Weather;
    }

    public void setWeather(String weather) {
        Weather = weather;
    }

    public String getWelcomePacket() {
        return WelcomePacket;
    }

    public void setWelcomePacket(String welcomePacket) {
        WelcomePacket = welcomePacket;
    }
}
