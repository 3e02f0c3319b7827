package com.seltetor.widgets;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.Switch;

import com.seltetor.utils.Utils;

/**
 * The push-notification setting row: its switch turns the message centre's notifications (setting "NOTIFICATION") on and off.
 */
public class NotificationSwitch extends SettingItemView {

    public static final String NOTIFICATION = "NOTIFICATION";

    public NotificationSwitch(Context context) {
        super(context);
    }

    @Override
    protected void initView(Context context) {
        super.initView(context);
        Switch notificationSwitch = new Switch(context);
        notificationSwitch.setChecked(Utils.getSharePersistentBoolean(context, NOTIFICATION));
        notificationSwitch.setOnCheckedChangeListener((button, isChecked) ->
                Utils.saveSharePersistentBoolean(context, NOTIFICATION, isChecked));
        ((ViewGroup) label.getParent()).addView(notificationSwitch);
    }
}
