package com.seltetor.models;

/**
 * An interface to check if the left navigation menu or back button should still be enabled.
 */
public interface FragmentDisableNavigation {
    /**
     * Returns the MenuItem the implementer ties to this navigation check.
     */
    MenuItem getItem();
}
