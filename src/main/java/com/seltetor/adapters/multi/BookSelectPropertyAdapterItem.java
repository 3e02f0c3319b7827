/*
 * Holds one row of the property selection list: a header row uses the category name, an item row
 * uses the property name and the disabled flag, and all four values are fixed at construction.
 */
package com.seltetor.adapters.multi;

/**
 * adapter item for property list.
 */
public class BookSelectPropertyAdapterItem {

    private boolean IsHeader;
    private String CategoryName;
    private String PropertyName;
    private boolean IsDisabled;

    public BookSelectPropertyAdapterItem(boolean isHeader, String categoryName, String propertyName, boolean isDisabled) {
        IsHeader = isHeader;
        CategoryName = categoryName;
        this.PropertyName = propertyName;
        IsDisabled = isDisabled;
    }

    public boolean getIsHeader() {
        return IsHeader;
    }

    public String getCategoryName() {
        return CategoryName;
    }

    public String getPropertyName() {
        return PropertyName;
    }

    public boolean getIsDisabled() {
        return IsDisabled;
    }
}
