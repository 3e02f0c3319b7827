package com.seltetor.managers.DigitalKeys.Models;

import java.util.Calendar;

/**
 * A digital key (door) as the lock managers hand it to the screens, whichever lock SDK it comes from.
 */
public class DigitalKeysMobileKey {

    private String keyId;
    private String externalId;
    private String label;
    private boolean isActivated;
    private String issuer;
    private String type;
    private Calendar beginDate;
    private Calendar endDate;
    private String configurationURL;
    private String cardNumber;
    private String readbackURL;

    public String getKeyId() {
        return keyId;
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setIsActivated(boolean isActivated) {
        this.isActivated = isActivated;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setBeginDate(Calendar beginDate) {
        this.beginDate = beginDate;
    }

    public void setEndDate(Calendar endDate) {
        this.endDate = endDate;
    }

    public void setConfigurationURL(String configurationURL) {
        this.configurationURL = configurationURL;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public void setReadbackURL(String readbackURL) {
        this.readbackURL = readbackURL;
    }
}
