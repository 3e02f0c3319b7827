/*
 * Describes one tab. The title and initial-selection flag are fixed at construction, while the int
 * reference can be replaced later through setReference.
 */
package com.seltetor.models;

public class GDTabItem {
    private final String title;
    private final boolean isInitialSelection;
    /**
     * This is the only non-final field.
     */
    private int reference;

    // CONSTRUCTORS
    public GDTabItem(String title, int ref, boolean isInitialSelection) {
        this.title = title;
        this.reference = ref;
        this.isInitialSelection = isInitialSelection;
    }

    // GETTERS
    public String getTitle() {
        return title;
    }

    public boolean isInitialSelection() {
        return isInitialSelection;
    }

    public int getReference() {
        return this.reference;
    }

    // SETTERS
    public void setReference(int reference) {
        this.reference = reference;
    }
}
