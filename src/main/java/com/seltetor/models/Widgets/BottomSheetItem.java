/*
 * Describes one bottom sheet entry: an integer type code, a title, start and end dates kept as raw
 * strings, an icon, a status and a deep link. BottomSheetItemType() converts the code into an
 * enum. StartDate() and EndDate() parse the date strings through DateUtils with one fixed pattern.
 */
package com.seltetor.models.Widgets;

import com.seltetor.sdk.BaseVO;
import com.seltetor.utils.DateUtils;

import java.util.Date;

/**
 * API model for Bottom Sheet items.
 */
public class BottomSheetItem extends BaseVO {
    private int ItemType;
    private String Title;
    /**
     * Raw strings are kept so the getters return them unchanged, while the capitalized methods
     * parse them.
     */
    private String StartDate;
    private String EndDate;
    private BottomSheetItemIcon Icon;
    private BottomSheetItemStatus Status;
    private String DeepLink;

    public int getItemType() {
        return ItemType;
    }

    public void setItemType(int itemType) {
        ItemType = itemType;
    }

    /**
     * 0 maps to booking and 1 maps to event. Any other code, such as 2, throws
     * IllegalStateException, so call this only on items whose type code is known to be 0 or 1.
     */
    public BottomSheetItemType BottomSheetItemType() {
        switch (ItemType) {
            case 0:
                return BottomSheetItemType.BottomSheetItemTypeBooking;
            case 1:
                return BottomSheetItemType.BottomSheetItemTypeEvent;
            default:
                throw new IllegalStateException("Unexpected value: " + ItemType);
        }
    }

    /**
     * Parsed on every call, with no caching, using the pattern yyyy-MM-dd'T'HH:mm:ss. The pattern
     * has no time zone and no fractional seconds.
     */
    public Date StartDate() {
        return DateUtils.getDateFromString(StartDate, "yyyy-MM-dd'T'HH:mm:ss");
    }

    /**
     * Uses the same pattern as StartDate(), so both strings must share that format.
     */
    public Date EndDate() {
        return DateUtils.getDateFromString(EndDate, "yyyy-MM-dd'T'HH:mm:ss");
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }

    /**
     * Returns the raw unparsed string, unlike StartDate().
     */
    public String getStartDate() {
        return StartDate;
    }

    public void setStartDate(String startDate) {
        StartDate = startDate;
    }

    public String getEndDate() {
        return EndDate;
    }

    public void setEndDate(String endDate) {
        EndDate = endDate;
    }

    public BottomSheetItemIcon getIcon() {
        return Icon;
    }

    public void setIcon(BottomSheetItemIcon icon) {
        Icon = icon;
    }

    public BottomSheetItemStatus getStatus() {
        return Status;
    }

    public void setStatus(BottomSheetItemStatus status) {
        Status = status;
    }

    public String getDeepLink() {
        return DeepLink;
    }

    public void setDeepLink(String deepLink) {
        DeepLink = deepLink;
    }
}
