package com.seltetor.models;

import com.seltetor.sdk.BaseVO;
import java.util.List;

public class MultiHomeMenuConfig extends BaseVO {

    private static final long serialVersionUID = 1L;

    private List<String> BackgroundImages;

    public List<String> getBackgroundImages() {
        return BackgroundImages;
    }

}
