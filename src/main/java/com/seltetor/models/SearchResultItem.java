package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

public class SearchResultItem extends BaseVO {

    private static final long serialVersionUID = 1L;

    private int Type;
    private Object Result;

    /**
     * @param type 0 listing, 1 discount, 2 event, 3 divider
     */
    public SearchResultItem(int type, Object result) {
        Type = type;
        Result = result;
    }

    public int getType() {
        return Type;
    }

    public Object getResult() {
        return Result;
    }

}
