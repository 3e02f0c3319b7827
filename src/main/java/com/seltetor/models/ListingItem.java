/*
 * Carries one listing's display data: type and category names, contact details, website,
 * coordinates, ratings, price, distance, buttons, and flags for the browser and itinerary option.
 * Most members are plain accessors. Only ListingTypeName and CategoryTitle are null-guarded, so
 * those two getters return "" instead of null.
 */
package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

import java.math.BigDecimal;
import java.util.List;

public class ListingItem extends BaseVO {
    private static final long serialVersionUID = 1L;

    /**
     * These values can be compared with getListingTypeName. That getter never returns null, so
     * calling equals on its result cannot throw.
     */
    public final static String LISTING_TYPE_ATTRACTIONS = "Attractions";
    public final static String LISTING_TYPE_SHOPPING = "Shopping";
    public final static String LISTING_TYPE_DINING = "Dining";
    public final static String LISTING_TYPE_TRANSPORTATION = "Transportation";

    private String ListingTypeName;
    private String CategoryTitle;
    private String Name;
    private String Description;
    private String Address;
    private String Phone;
    private String Website;
    private String WebsiteLabel;
    private boolean Featured;
    private double Latitude;
    private double Longitude;
    private String ListingId;
    private float StarRating;
    private float PriceRating;
    /**
     * Stays 0.0 until setDistance is called, so an item that was never given a distance reads as
     * zero.
     */
    private double distance;
    /**
     * BigDecimal keeps the price exact. Unlike the primitive ratings, which default to 0, this can
     * be null when no price is set.
     */
    private BigDecimal Price;
    private boolean UseInternalWebBrowser;
    /**
     * This list has a getter but no setter, so it can be set only from inside the class or by
     * reflection, and it may be null.
     */
    private List<ListingButtonItem> Buttons;
    private String ImageLink;
    private boolean ShowAddToItinerary;
    private int ListingProviderId;

    /**
     * Returns "" for null, so type names can be compared without a null check.
     */
    public String getListingTypeName() {
        return ListingTypeName == null ? "" : ListingTypeName;
    }

    public void setListingTypeName(String listingTypeName) {
        // Stores "" instead of null, so the field stays non-null after any call to this setter.
        ListingTypeName = listingTypeName == null ? "" : listingTypeName;
    }

    public String getCategoryTitle() {
        // Applies the same null-to-empty rule as getListingTypeName. setCategoryTitle stores null
        // as given, so only this getter guards it.
        return CategoryTitle == null ? "" : CategoryTitle;
    }

    public void setCategoryTitle(String categoryTitle) {
        CategoryTitle = categoryTitle;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }


    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }


    public String getAddress() {
        return Address;
    }

    public void setAddress(String address) {
        Address = address;
    }


    public String getPhone() {
        return Phone;
    }

    public void setPhone(String phone) {
        Phone = phone;
    }


    public String getWebsite() {
        return Website;
    }

    public void setWebsite(String website) {
        Website = website;
    }


    public boolean isFeatured() {
        return Featured;
    }

    public void setFeatured(boolean featured) {
        Featured = featured;
    }

    public double getLongitude() {
        return Longitude;
    }

    public void setLongitude(double longitude) {
        Longitude = longitude;
    }

    public String getListingId() {
        return ListingId;
    }

    public void setListingId(String listingId) {
        ListingId = listingId;
    }

    public float getStarRating() {
        return StarRating;
    }

    public void setStarRating(float starRating) {
        StarRating = starRating;
    }

    public float getPriceRating() {
        return PriceRating;
    }

    public void setPriceRating(float priceRating) {
        PriceRating = priceRating;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public double getLatitude() {
        return Latitude;
    }

    public void setLatitude(double latitude) {
        Latitude = latitude;
    }

    public String getWebsiteLabel() {
        return WebsiteLabel;
    }

    public void setWebsiteLabel(String websiteLabel) {
        WebsiteLabel = websiteLabel;
    }

    public BigDecimal getPrice() {
        return Price;
    }

    public void setPrice(BigDecimal price) {
        Price = price;
    }

    public boolean useInternalWebBrowser() {
        return UseInternalWebBrowser;
    }

    public void setUseInternalWebBrowser(boolean useInternalWebBrowser) {
        UseInternalWebBrowser = useInternalWebBrowser;
    }

    public List<ListingButtonItem> getButtons() {
        return Buttons;
    }

    public String getImageLink() {
        return ImageLink;
    }

    public void setImageLink(String imageLink) {
        ImageLink = imageLink;
    }

    public boolean getShowAddToItinerary() {
        return ShowAddToItinerary;
    }

    public void setShowAddToItinerary(boolean showAddToItinerary) {
        ShowAddToItinerary = showAddToItinerary;
    }

    public int getListingProviderId() {
        return ListingProviderId;
    }

    public void setListingProviderId(int listingProviderId) {
        ListingProviderId = listingProviderId;
    }
}
