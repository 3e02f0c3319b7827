/*
 * Pairs a category name with an optional Property for the contact list; a null Property makes the
 * item a section header, and the setters can change either value after construction.
 */
package com.seltetor.adapters.multi;

import com.seltetor.models.Property;

/**
 * adapter item for contact.
 */
public class HotelsContactListAdapterItem {

    private String CategoryName;
    private Property Property;

    public String getCategoryName() {
        return CategoryName;
    }

    public void setCategoryName(String categoryName) {
        CategoryName = categoryName;
    }

    public com.seltetor.models.Property getProperty() {
        return Property;
    }

    public void setProperty(com.seltetor.models.Property property) {
        Property = property;
    }

    public HotelsContactListAdapterItem(String categoryName, com.seltetor.models.Property property) {

        CategoryName = categoryName;
        Property = property;
    }
}
