/*
 * Plain bean for one shopping entry: its title, address, distance and content text, each read and
 * written through a matching getter and setter with no checks.
 */
package com.seltetor.models;

/**
 * Unlike most models here, it does not extend BaseVO.
 */
public class Shopping {

    private String shoppingTitle;
    private String shoppingAddress;
    /**
     * No unit is fixed in this class; the value is stored as given and defaults to 0.0.
     */
    private double shoppingDistance;
    private String shoppingContent;

    public String getShoppingTitle() {
        return shoppingTitle;
    }

    public void setShoppingTitle(String shoppingTitle) {
        this.shoppingTitle = shoppingTitle;
    }

    public String getShoppingAddress() {
        return shoppingAddress;
    }

    public void setShoppingAddress(String shoppingAddress) {
        this.shoppingAddress = shoppingAddress;
    }

    public double getShoppingDistance() {
        return shoppingDistance;
    }

    public void setShoppingDistance(double shoppingDistance) {
        this.shoppingDistance = shoppingDistance;
    }

    public String getShoppingContent() {
        return shoppingContent;
    }

    public void setShoppingContent(String shoppingContent) {
        this.shoppingContent = shoppingContent;
    }
}
