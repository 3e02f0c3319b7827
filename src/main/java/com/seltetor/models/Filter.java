/*
 * Holds a star rating and a price rating as doubles. Both are set together by the constructor and
 * can be changed later, and nothing here limits their range.
 */
package com.seltetor.models;

public class Filter {
    private double starRating;
    private double priceRating;

    public Filter(double starRating, double priceRating) {
        this.starRating = starRating;
        this.priceRating = priceRating;
    }

    public double getStarRating() {
        return starRating;
    }

    public void setStarRating(double starRating) {
        this.starRating = starRating;
    }

    public double getPriceRating() {
        return priceRating;
    }

    public void setPriceRating(double priceRating) {
        this.priceRating = priceRating;
    }
}
