/*
 * Represents one folio charge line: identifiers, unit, description, a date string, and the paid
 * and charged amounts as doubles. Only the date is transformed on read; every other getter returns
 * its field as stored.
 */
package com.seltetor.models;

import com.seltetor.sdk.BaseVO;
import com.seltetor.utils.DateUtils;

public class FolioCharge extends BaseVO {
    private String TransactionNumber;
    private String FolioNumber;
    private String Unit;
    private String Description;
    private String Date;
    private double AmountPaid;
    private double AmountCharged;

    public String getTransactionNumber() {
        return TransactionNumber;
    }

    public void setTransactionNumber(String transactionNumber) {
        TransactionNumber = transactionNumber;
    }

    public String getFolioNumber() {
        return FolioNumber;
    }

    public void setFolioNumber(String folioNumber) {
        FolioNumber = folioNumber;
    }

    public String getUnit() {
        return Unit;
    }

    public void setUnit(String unit) {
        Unit = unit;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }

    /**
     * Keeps the text before the first 'T', parses it as yyyy-MM-dd and rewrites it as yyyy/MM/dd,
     * so dashes become slashes. A null Date, or one with no 'T', throws before DateUtils is
     * reached.
     */
    public String getDate() {
        return DateUtils.getDateString(Date.substring(0, Date.indexOf("T")), "yyyy-MM-dd", "yyyy/MM/dd");
    }

    public void setDate(String date) {
        Date = date;
    }

    public double getAmountPaid() {
        return AmountPaid;
    }

    public void setAmountPaid(double amountPaid) {
        AmountPaid = amountPaid;
    }

    public double getAmountCharged() {
        return AmountCharged;
    }

    public void setAmountCharged(double amountCharged) {
        AmountCharged = amountCharged;
    }
}
