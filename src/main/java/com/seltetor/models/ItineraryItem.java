package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

public class ItineraryItem extends BaseVO {

    private static final long serialVersionUID = 1L;

    private String Name;
    private boolean Finished;

    public ItineraryItem(String name) {
        Name = name;
    }

    public ItineraryItem(Discount discount) {
        this(discount.getDiscountTitle());
    }

    public ItineraryItem(Event event) {
        this(event.getName());
    }

    public ItineraryItem(ListingItem listingItem) {
        this(listingItem.getName());
    }

    public String getName() {
        return Name;
    }

    public boolean isFinished() {
        return Finished;
    }

    public void setFinished(boolean finished) {
        Finished = finished;
    }

}
