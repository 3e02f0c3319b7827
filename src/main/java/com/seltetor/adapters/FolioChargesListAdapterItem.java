/*
 * Wraps one FolioCharge for FolioChargesListAdapter, whose getView reads it back with
 * getFolioCharge.
 */
package com.seltetor.adapters;

import com.seltetor.models.FolioCharge;

public class FolioChargesListAdapterItem {
    private FolioCharge FolioCharge;

    public FolioCharge getFolioCharge() {
        return FolioCharge;
    }

    public void setFolioCharge(FolioCharge folioCharge) {
        FolioCharge = folioCharge;
    }

    public FolioChargesListAdapterItem(FolioCharge folioCharge) {
        this.setFolioCharge(folioCharge);
    }
}
