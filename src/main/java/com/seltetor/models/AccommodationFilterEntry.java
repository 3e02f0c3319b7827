package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

public class AccommodationFilterEntry extends BaseVO {

    private static final long serialVersionUID = 1L;

    private String FilterType;
    private AccommodationFilterValue FilterValue;

    public AccommodationFilterEntry(String filterType, AccommodationFilterValue filterValue) {
        FilterType = filterType;
        FilterValue = filterValue;
    }

    public String getFilterType() {
        return FilterType;
    }

    public AccommodationFilterValue getFilterValue() {
        return FilterValue;
    }

}
