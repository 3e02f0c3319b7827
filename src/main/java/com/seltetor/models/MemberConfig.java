/*
 * Holds lists of title and country choices and a reset-password link string. All three are stored
 * and returned without copying, so a list from a getter is the same object held here. Any of them
 * is null until set.
 */
package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

import java.util.List;

/**
 * Contains config options for member registration and user settings (password update)
 */
public class MemberConfig extends BaseVO {
    private List<TitleOption> TitleOptions;
    private List<CountryOption> CountryOptions;
    private String ResetPasswordLink;

    public List<TitleOption> getTitleOptions() {
        return TitleOptions;
    }

    public void setTitleOptions(List<TitleOption> titleOptions) {
        TitleOptions = titleOptions;
    }

    public List<CountryOption> getCountryOptions() {
        return CountryOptions;
    }

    public void setCountryOptions(List<CountryOption> countryOptions) {
        CountryOptions = countryOptions;
    }

    public String getResetPasswordLink() {
        return ResetPasswordLink;
    }

    public void setResetPasswordLink(String resetPasswordLink) {
        ResetPasswordLink = resetPasswordLink;
    }
}
