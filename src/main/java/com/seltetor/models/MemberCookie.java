/*
 * Describes one cookie by domain, name, value and path strings plus a secure flag, each with a
 * plain getter and setter and no checks. The parts are kept as separate fields rather than as one
 * cookie string. CookieSecure stays false until set.
 */
package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

public class MemberCookie extends BaseVO {
    private String CookieDomain;
    private String CookieName;
    private String CookieValue;
    private String CookiePath;
    private boolean CookieSecure;

    public String getCookieDomain() {
        return CookieDomain;
    }

    public void setCookieDomain(String cookieDomain) {
        this.CookieDomain = cookieDomain;
    }

    public String getCookieName() {
        return CookieName;
    }

    public void setCookieName(String cookieName) {
        this.CookieName = cookieName;
    }

    public String getCookieValue() {
        return CookieValue;
    }

    public void setCookieValue(String cookieValue) {
        this.CookieValue = cookieValue;
    }

    public String getCookiePath() {
        return CookiePath;
    }

    public void setCookiePath(String cookiePath) {
        this.CookiePath = cookiePath;
    }

    public boolean getCookieSecure() {
        return CookieSecure;
    }

    public void setCookieSecure(boolean cookieSecure) {
        this.CookieSecure = cookieSecure;
    }
}
