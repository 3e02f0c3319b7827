package com.seltetor.sdk;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.seltetor.models.Accommodation;
import com.seltetor.models.AccommodationDetail;
import com.seltetor.models.AccommodationFilter;
import com.seltetor.models.CallResult;
import com.seltetor.models.CustomPageContent;
import com.seltetor.models.Discount;
import com.seltetor.models.Event;
import com.seltetor.models.HotelOffer;
import com.seltetor.models.ListingItem;
import com.seltetor.utils.Utils;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

public class PageContentAPI extends BaseAPI {
    private static final String ACCOMMODATIONS_URL = "/page-content/accommodations";
    private static final String ACCOMMODATION_FILTERS_URL = "/page-content/accommodation-filters";
    private static final String ACCOMMODATION_DETAILS_URL = "/page-content/accommodation-details";
    private static final String OFFERS_URL = "/page-content/hotel-offers";
    private static final String OFFERS_SIGNUP_URL = "/page-content/hotel-offers-signup";
    private static final String DISCOUNTS_URL = "/page-content/discounts";
    private static final String EVENTS_URL = "/page-content/events";
    private static final String MEMBER_EVENTS_URL = "/page-content/member-events";
    private static final String LISTINGS_URL = "/page-content/local-info-listings";
    private static final String CUSTOM_PAGE_CONTENT_URL = "/page-content/custom-page-content";

    public PageContentAPI(Context context) {
        super(context);
    }

    /**
     * Accommodations (room types with their units).
     *
     * @param responseCallback http response callback, List of Accommodation
     */
    public void accommodations(HttpCallback responseCallback) {
        Type listType = new TypeToken<List<Accommodation>>() {
        }.getType();
        execute(ACCOMMODATIONS_URL, 0, getInitParams(), 0, null, listType, responseCallback);
    }

    public void accommodationsWithCache(HttpCallback responseCallback) {
        Type listType = new TypeToken<List<Accommodation>>() {
        }.getType();
        executeWithCache(ACCOMMODATIONS_URL, 0, getInitParams(), 0, null, listType, responseCallback);
    }

    /**
     * Filters of the accommodations list.
     *
     * @param responseCallback http response callback, List of AccommodationFilter
     */
    public void accommodationFilters(HttpCallback responseCallback) {
        Type listType = new TypeToken<List<AccommodationFilter>>() {
        }.getType();
        execute(ACCOMMODATION_FILTERS_URL, 0, getInitParams(), 0, null, listType, responseCallback);
    }

    public void accommodationFiltersWithCache(HttpCallback responseCallback) {
        Type listType = new TypeToken<List<AccommodationFilter>>() {
        }.getType();
        executeWithCache(ACCOMMODATION_FILTERS_URL, 0, getInitParams(), 0, null, listType, responseCallback);
    }

    /**
     * Details of one accommodation.
     *
     * @param accommodationId  accommodation id
     * @param responseCallback http response callback, AccommodationDetail
     */
    public void accommodationDetails(int accommodationId, HttpCallback responseCallback) {
        Map<String, String> params = getInitParams();
        params.put("AccommodationId", Integer.toString(accommodationId));
        execute(ACCOMMODATION_DETAILS_URL, 0, params, 1, AccommodationDetail.class, null, responseCallback);
    }

    public void accommodationDetailsWithCache(int accommodationId, HttpCallback responseCallback) {
        Map<String, String> params = getInitParams();
        params.put("AccommodationId", Integer.toString(accommodationId));
        executeWithCache(ACCOMMODATION_DETAILS_URL, 0, params, 1, AccommodationDetail.class, null, responseCallback);
    }

    /**
     * Hotel offers.
     *
     * @param responseCallback http response callback, List of HotelOffer
     */
    public void offers(HttpCallback responseCallback) {
        Type listType = new TypeToken<List<HotelOffer>>() {
        }.getType();
        execute(OFFERS_URL, 0, getInitParams(), 0, null, listType, responseCallback);
    }

    /**
     * Sign up for the hotel offers.
     *
     * @param email            email address
     * @param responseCallback http response callback, CallResult
     */
    public void offersSignup(String email, HttpCallback responseCallback) {
        Map<String, String> params = getInitParams();
        params.put("Email", email);
        execute(OFFERS_SIGNUP_URL, 1, params, 1, CallResult.class, null, responseCallback);
    }

    /**
     * Local discounts.
     *
     * @param responseCallback http response callback, List of Discount
     */
    public void discounts(HttpCallback responseCallback) {
        Type listType = new TypeToken<List<Discount>>() {
        }.getType();
        execute(DISCOUNTS_URL, 0, getInitParams(), 0, null, listType, responseCallback);
    }

    /**
     * Local events.
     *
     * @param responseCallback http response callback, List of Event
     */
    public void events(HttpCallback responseCallback) {
        Type listType = new TypeToken<List<Event>>() {
        }.getType();
        execute(EVENTS_URL, 0, getInitParams(), 0, null, listType, responseCallback);
    }

    /**
     * Events for the logged in member.
     *
     * @param responseCallback http response callback, List of Event
     */
    public void memberEvents(HttpCallback responseCallback) {
        Type listType = new TypeToken<List<Event>>() {
        }.getType();
        execute(MEMBER_EVENTS_URL, 0, getMemberParams(), 0, null, listType, responseCallback);
    }

    /**
     * Local listings of one type, one page at a time.
     *
     * @param listingType      ListingItem.LISTING_TYPE_*
     * @param page             page, from 1
     * @param responseCallback http response callback, List of ListingItem
     */
    public void localInfoListingData(String listingType, int page, HttpCallback responseCallback) {
        Map<String, String> params = getInitParams();
        params.put("ListingType", listingType);
        params.put("Page", Integer.toString(page));
        Type listType = new TypeToken<List<ListingItem>>() {
        }.getType();
        execute(LISTINGS_URL, 0, params, 0, null, listType, responseCallback);
    }

    /**
     * Content of a custom page.
     *
     * @param customId         custom content id
     * @param targetUrl        target url of the page (may be null)
     * @param responseCallback http response callback, CustomPageContent
     */
    public void customPageContent(int customId, String targetUrl, HttpCallback responseCallback) {
        Map<String, String> params = getMemberParams();
        params.put("CustomContentId", Integer.toString(customId));
        if (targetUrl != null)
            params.put("TargetUrl", targetUrl);
        execute(CUSTOM_PAGE_CONTENT_URL, 0, params, 1, CustomPageContent.class, null, responseCallback);
    }

    /**
     * Content of a custom page of the main client (multi-property app).
     *
     * @param customId         custom content id
     * @param responseCallback http response callback, CustomPageContent
     */
    public void customPageContentMulti(int customId, HttpCallback responseCallback) {
        Map<String, String> params = getInitParams(true);
        params.put("CustomContentId", Integer.toString(customId));
        execute(CUSTOM_PAGE_CONTENT_URL, 0, params, 1, CustomPageContent.class, null, responseCallback);
    }

    private Map<String, String> getMemberParams() {
        Map<String, String> params = getInitParams();
        String memberReference = Utils.getSharePersistent(context, "MEMBER_REFERENCE");
        if (memberReference != null)
            params.put("MemberReference", memberReference);
        String token = Utils.getSharePersistent(context, "MEMBER_AUTH_TOKEN");
        if (token != null)
            params.put("MemberAuthToken", token);
        return params;
    }
}
