package com.seltetor.widgets.dragndroplist;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView whose rows can be moved: pressing a row's drag handle (DragNDropAdapter.getDragHandler())
 * and releasing over another row hands both list positions (headers counted) to the adapter.
 */
public class DragNDropListView extends ListView {

    public interface OnItemDragNDropListener {
        void onItemDrag(DragNDropListView parent, View view, int position, long id);

        void onItemDrop(DragNDropListView parent, View view, int startPosition, int endPosition, long id);
    }

    private DragNDropAdapter dragNDropAdapter;
    private View dragView;
    private int startPosition = INVALID_POSITION;
    private float startY;

    public DragNDropListView(Context context) {
        super(context);
    }

    public DragNDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragNDropListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDragNDropAdapter(DragNDropAdapter adapter) {
        dragNDropAdapter = adapter;
        setAdapter(adapter);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && startDrag(event)) {
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dragView == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                dragView.setTranslationY(event.getY() - startY);
                break;
            case MotionEvent.ACTION_UP:
                int endPosition = pointToPosition((int) event.getX(), (int) event.getY());
                View view = dragView;
                int start = startPosition;
                stopDrag();
                if (endPosition != INVALID_POSITION) {
                    dragNDropAdapter.onItemDrop(this, view, start, endPosition, getItemIdAtPosition(start));
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                stopDrag();
                break;
            default:
                break;
        }
        return true;
    }

    private boolean startDrag(MotionEvent event) {
        if (dragNDropAdapter == null) {
            return false;
        }
        int position = pointToPosition((int) event.getX(), (int) event.getY());
        if (position == INVALID_POSITION) {
            return false;
        }
        View row = getChildAt(position - getFirstVisiblePosition());
        View handle = row != null ? row.findViewById(dragNDropAdapter.getDragHandler()) : null;
        if (handle == null || handle.getVisibility() != VISIBLE) {
            return false;
        }
        Rect handleRect = new Rect();
        handle.getHitRect(handleRect);
        offsetDescendantRectToMyCoords((View) handle.getParent(), handleRect);
        if (!handleRect.contains((int) event.getX(), (int) event.getY())) {
            return false;
        }
        dragView = row;
        startPosition = position;
        startY = event.getY();
        dragNDropAdapter.onItemDrag(this, row, position, getItemIdAtPosition(position));
        return true;
    }

    private void stopDrag() {
        if (dragView != null) {
            dragView.setTranslationY(0);
        }
        dragView = null;
        startPosition = INVALID_POSITION;
    }
}
