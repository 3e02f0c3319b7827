/*
 * Holds the sizing and layout values for hub page items: items per row, item height, text sizes,
 * margins and corner radius, plus flags for rounded buttons and an outside label. It is a plain
 * mutable holder with no validation and no link to a base class.
 */
package com.seltetor.models.HubPage;

public class HubPageSettings {
    /**
     * Starts at 3 items per row, the only field with a non-zero default; every other field starts
     * at 0 or false until set. Zero or negative values are stored as given, so code that divides
     * by this count must guard against 0.
     */
    private int NumberOfItemsPerRow = 3;
    /**
     * Height is a float, unlike the int text sizes and margins, so fractional heights are kept.
     */
    private float ItemHeight;
    private int ButtonTextSize;
    private int IconTextSize;
    /**
     * The four Dp-suffixed fields are stored as given; no unit conversion happens in this class.
     */
    private int ButtonSideMarginDp;
    private int RowSideMarginDp;
    private int ButtonCornerRadiusDp;
    private int RowTopMarginDp;
    /**
     * Both flags default to false and are set independently of each other.
     */
    private boolean HasRoundedButtons;
    private boolean HasOutsideLabel;

    public int getNumberOfItemsPerRow() {
        return NumberOfItemsPerRow;
    }

    public void setNumberOfItemsPerRow(int numberOfItemsPerRow) {
        NumberOfItemsPerRow = numberOfItemsPerRow;
    }

    public float getItemHeight() {
        return ItemHeight;
    }

    public void setItemHeight(float itemHeight) {
        ItemHeight = itemHeight;
    }

    public int getButtonTextSize() {
        return ButtonTextSize;
    }

    public void setButtonTextSize(int buttonTextSize) {
        ButtonTextSize = buttonTextSize;
    }

    public int getIconTextSize() {
        return IconTextSize;
    }

    public void setIconTextSize(int iconTextSize) {
        IconTextSize = iconTextSize;
    }

    public int getRowSideMarginDp() {
        return RowSideMarginDp;
    }

    public void setRowSideMarginDp(int rowSideMarginDp) {
        RowSideMarginDp = rowSideMarginDp;
    }

    public int getButtonCornerRadiusDp() {
        return ButtonCornerRadiusDp;
    }

    public void setButtonCornerRadiusDp(int buttonCornerRadiusDp) {
        ButtonCornerRadiusDp = buttonCornerRadiusDp;
    }

    public int getRowTopMarginDp() {
        return RowTopMarginDp;
    }

    public void setRowTopMarginDp(int rowTopMarginDp) {
        RowTopMarginDp = rowTopMarginDp;
    }

    public int getButtonSideMarginDp() {
        return ButtonSideMarginDp;
    }

    public void setButtonSideMarginDp(int buttonSideMarginDp) {
        ButtonSideMarginDp = buttonSideMarginDp;
    }

    public boolean hasRoundedButtons() {
        return HasRoundedButtons;
    }

    public void setHasRoundedButtons(boolean hasRoundedButtons) {
        HasRoundedButtons = hasRoundedButtons;
    }

    public boolean hasOutsideLabel() {
        return HasOutsideLabel;
    }

    public void setHasOutsideLabel(boolean hasOutsideLabel) {
        HasOutsideLabel = hasOutsideLabel;
    }

}
