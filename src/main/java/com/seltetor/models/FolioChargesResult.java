/*
 * Wraps a list of FolioCharge entries. The list is returned as stored, so it may be null if never
 * set.
 */
package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

import java.util.List;

public class FolioChargesResult extends BaseVO {
    private List<FolioCharge> FolioCharges;

    public List<FolioCharge> getFolioCharges() {
        return FolioCharges;
    }

    public void setFolioCharges(List<FolioCharge> folioCharges) {
        FolioCharges = folioCharges;
    }
}
