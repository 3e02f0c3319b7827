package com.seltetor.models;

import com.seltetor.sdk.BaseVO;
import java.util.List;

public class MultiProperty extends BaseVO {

    private static final long serialVersionUID = 1L;

    private List<Property> Properties;

    public List<Property> getProperties() {
        return Properties;
    }

}
