package com.seltetor.models;

import com.seltetor.sdk.BaseVO;
import java.util.List;

public class MultiPropertyCategory extends BaseVO {

    private static final long serialVersionUID = 1L;

    private List<PropertyCategory> Categories;

    public List<PropertyCategory> getCategories() {
        return Categories;
    }

}
