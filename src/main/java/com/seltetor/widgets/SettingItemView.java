/*
 * A settings row view: each constructor inflates a shared item layout into this vertical
 * LinearLayout, keeps its icon, label and alert-dot text views, and tints the icon and separator
 * from app-config color keys, after which the setters change the text, colors or alert visibility.
 */
package com.seltetor.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;

public class SettingItemView extends LinearLayout {
    protected TextView icon;
    protected TextView label;
    protected TextView alertView;

    public SettingItemView(Context context) {
        super(context);
        initView(context);
    }

    public SettingItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public SettingItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * Every constructor calls this, so an override in a subclass runs during super construction,
     * before that subclass's own field initializers.
     */
    protected void initView(Context context) {
        setOrientation(VERTICAL);
        // attachToRoot is true, so the returned root is this view itself and the lookups below
        // search its inflated children.
        View root = LayoutInflater.from(context).inflate(R.layout.widget_setting_item, this, true);
        icon = (TextView) root.findViewById(R.id.setting_item_icon);
        icon.setTextColor(SingleAppConfig.getInstance().colorForKey("side_nav_icons"));
        label = (TextView) root.findViewById(R.id.setting_item_label);
        alertView = (TextView) root.findViewById(R.id.setting_item_alert_dot);
        root.findViewById(R.id.widget_setting_item_view_1).setBackgroundColor(SingleAppConfig.getInstance().colorForKey("sliding_menu_separator"));
    }

    public void setIcon(CharSequence drawable) {
        icon.setText(drawable);
    }

    public void setLabel(CharSequence string) {
        label.setText(string);
    }
    /**
     * clr must be a string Color.parseColor accepts, such as "#RRGGBB"; anything else throws
     * IllegalArgumentException.
     */
    public void setIconColor(String clr){
        if(icon != null){
            icon.setTextColor(Color.parseColor(clr));
        }
    }
    public void setLabelColor(String clr){
        if(label != null){
            label.setTextColor(Color.parseColor(clr));
        }
    }
    /**
     * GONE rather than INVISIBLE, so a hidden dot takes no space in the row.
     */
    public void setDisplayAlert(boolean show){
        alertView.setVisibility(show? View.VISIBLE : View.GONE);
    }
}
