/*
 * A list adapter that also receives drag-and-drop events and reports its drag handler.
 */
package com.seltetor.widgets.dragndroplist;

import android.widget.ListAdapter;

public interface DragNDropAdapter extends ListAdapter, DragNDropListView.OnItemDragNDropListener
{

    public int getDragHandler();

}
