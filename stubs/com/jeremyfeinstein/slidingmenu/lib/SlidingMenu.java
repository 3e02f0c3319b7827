package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for jfeinstein10's SlidingMenu (com.jeremyfeinstein.slidingmenu.lib), which no registry serves.
 * Written from the app's calls (MainActivity): attached to an activity it takes the activity's content view
 * into itself; showMenu() lays the menu over the content on the right side, leaving the behind offset of the
 * content visible and dimmed by the fade degree; a tap on the dimmed part or showContent() hides the menu.
 */
public class SlidingMenu extends FrameLayout {

    public static final int RIGHT = 1;
    public static final int TOUCHMODE_NONE = 2;
    public static final int SLIDING_CONTENT = 1;

    private final View dimView;
    private final FrameLayout menuContainer;
    private int mode = RIGHT;
    private int behindOffset;

    public SlidingMenu(Context context) {
        super(context);
        dimView = new View(context);
        dimView.setBackgroundColor(Color.BLACK);
        dimView.setAlpha(0f);
        dimView.setVisibility(GONE);
        dimView.setOnClickListener(v -> showContent());
        menuContainer = new FrameLayout(context);
        menuContainer.setVisibility(GONE);
        menuContainer.setClickable(true);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * The menu opens only through showMenu(): no swipe, as TOUCHMODE_NONE asks.
     */
    public void setTouchModeAbove(int touchModeAbove) {
    }

    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
        if (menuContainer.getLayoutParams() != null) {
            addMenuLayer();
        }
    }

    public void setFadeDegree(float fadeDegree) {
        dimView.setAlpha(fadeDegree);
    }

    /**
     * Puts the activity's content view inside this menu and this menu in its place.
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup contentParent = activity.findViewById(android.R.id.content);
        View content = contentParent.getChildAt(0);
        if (content != null) {
            contentParent.removeView(content);
            addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        contentParent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(dimView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addMenuLayer();
    }

    private void addMenuLayer() {
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        if (mode == RIGHT) {
            params.leftMargin = behindOffset;
        } else {
            params.rightMargin = behindOffset;
        }
        if (menuContainer.getParent() == null) {
            addView(menuContainer, params);
        } else {
            menuContainer.setLayoutParams(params);
        }
    }

    public void setMenu(View menu) {
        menuContainer.removeAllViews();
        menuContainer.addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public boolean isMenuShowing() {
        return menuContainer.getVisibility() == VISIBLE;
    }

    public void showMenu() {
        dimView.setVisibility(VISIBLE);
        menuContainer.setVisibility(VISIBLE);
        menuContainer.bringToFront();
    }

    public void showContent() {
        menuContainer.setVisibility(GONE);
        dimView.setVisibility(GONE);
    }
}
