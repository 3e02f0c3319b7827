package com.seltetor.models.Widgets;

/**
 * Defines the type of item in the bottom sheet
 */
public enum BottomSheetItemType {
    /**
     * Bottom sheet item is a booking
     */
    BottomSheetItemTypeBooking,
    /**
     * Bottom sheet item is an event
     */
    BottomSheetItemTypeEvent
}
