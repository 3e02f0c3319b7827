package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

public class PackingItem extends BaseVO {

    private static final long serialVersionUID = 1L;

    private String PackName;
    private boolean Finished;

    public PackingItem(boolean finished, String packName) {
        Finished = finished;
        PackName = packName;
    }

    public String getPackName() {
        return PackName;
    }

    public boolean isFinished() {
        return Finished;
    }

    public void setFinished(boolean finished) {
        Finished = finished;
    }

}
