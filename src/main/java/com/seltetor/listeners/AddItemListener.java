/*
 * Callback that receives the id of an item being added.
 */
package com.seltetor.listeners;

public interface AddItemListener {
    void onAddItem(String itemId);
}
