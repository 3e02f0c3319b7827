/*
 * Carries the flags that say which entries a settings screen offers, namely logout, switch
 * account, forgot password, a push-message switch and about-this-app, plus an active flag. All
 * flags start false until set.
 */
package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

public class SettingsScreenConfig extends BaseVO {
    private boolean ShowLogout;
    private boolean ShowSwitchAccount;
    private boolean IsActive;
    private boolean ShowForgotPassword;
    private boolean ShowPushMessageSwitch;
    private boolean ShowAboutThisApp;

    /**
     * Unlike the other accessors, the active flag uses the is/set pair isActive and setActive.
     */
    public boolean isActive() {
        return IsActive;
    }

    public void setActive(boolean active) {
        IsActive = active;
    }

    /**
     * The show flags use get-prefixed boolean getters, so each is read through getShowX.
     */
    public boolean getShowLogout() {
        return ShowLogout;
    }

    public void setShowLogout(boolean showLogout) {
        ShowLogout = showLogout;
    }

    public boolean getShowSwitchAccount() {
        return ShowSwitchAccount;
    }

    public void setShowSwitchAccount(boolean showSwitchAccount) {
        ShowSwitchAccount = showSwitchAccount;
    }

    public boolean getShowForgotPassword() {
        return ShowForgotPassword;
    }

    public void setShowForgotPassword(boolean showForgotPassword) {
        ShowForgotPassword = showForgotPassword;
    }

    public boolean getShowPushMessageSwitch() {
        return ShowPushMessageSwitch;
    }

    public void setShowPushMessageSwitch(boolean showPushMessageSwitch) {
        ShowPushMessageSwitch = showPushMessageSwitch;
    }

    public boolean getShowAboutThisApp() {
        return ShowAboutThisApp;
    }

    public void setShowAboutThisApp(boolean showAboutThisApp) {
        ShowAboutThisApp = showAboutThisApp;
    }
}
