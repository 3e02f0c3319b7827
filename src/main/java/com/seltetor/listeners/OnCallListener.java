/*
 * Opens the phone dialer with the stored number filled in rather than placing the call; an empty
 * number does nothing.
 */
package com.seltetor.listeners;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.seltetor.utils.StringUtils;

public class OnCallListener implements View.OnClickListener {

    private Context context;
    private String number;

    public OnCallListener(Context context, String number) {
        this.context = context;
        this.number = number;
    }

    @Override
    public void onClick(View view) {
            if (!StringUtils.isEmpty(number)) {
                Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
                try {
                    // If no app can handle the dial intent, the exception is dropped and the click
                    // has no effect.
                    context.startActivity(callIntent);
                } catch (ActivityNotFoundException e) {
                }
            }
    }
}
