package com.seltetor.sdk;

import com.seltetor.models.ShareDataContent;

import java.util.List;
import java.util.Map;

/**
 * What GDHttpResponseHandler hands to a HttpCallback: a list (result type 0),
 * an object (1) or a share-data map (3).
 */
public class ModelResult {
    private boolean success;
    private List list;
    private Object obj;
    private Map<String, ShareDataContent> map;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List getList() {
        return list;
    }

    public void setList(List<?> list) {
        this.list = list;
    }

    public Object getObj() {
        return obj;
    }

    public void setObj(Object obj) {
        this.obj = obj;
    }

    public Map<String, ShareDataContent> getMap() {
        return map;
    }

    public void setMap(Map<String, ShareDataContent> map) {
        this.map = map;
    }
}
