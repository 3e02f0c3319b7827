/*
 * Shows a greeting heading with the user's first name. At construction it inflates its layout into
 * itself and chooses a name: a logged-in member's stored first name first, then a saved
 * reservation lookup's first name, else "Guest". The heading text color comes from the app
 * configuration.
 */
package com.seltetor.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.models.ReservationLookupData;
import com.seltetor.utils.SharePersistent;
import com.seltetor.utils.Utils;

public class HelloMemberWidget extends RelativeLayout {

    public TextView heading;

    public HelloMemberWidget(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initView(context);
    }

    private void initView(Context context) {

        // Inflate the XML layout
        View view = LayoutInflater.from(context).inflate(R.layout.widget_hello_member, this, true);

        SharePersistent prefs = SharePersistent.getInstance();
        // The lookup is loaded through the main activity's static instance, so that activity must
        // already exist when this widget is inflated.
        ReservationLookupData savedReservationLookup = Utils.GetExistingReservationLookup(MainActivity.mainActivityInstance);

        String firstName = "Guest"; // Default value

        // Member login takes priority even when a reservation lookup is also saved.
        if (Utils.isMemberLogin(MainActivity.mainActivityInstance)) {
            // The stored value is used as returned, with no empty check, unlike the reservation
            // branch.
            firstName = prefs.get(context, "FIRST_NAME");
        } else if (savedReservationLookup != null && savedReservationLookup.getFirstName() != null && !savedReservationLookup.getFirstName().isEmpty()) {
            firstName = savedReservationLookup.getFirstName();
        } 
        // Get the heading view and set text
        heading = view.findViewById(R.id.hello_member_heading);
        // Uses the title bar text color key, so the greeting matches the title bar styling.
        heading.setTextColor(SingleAppConfig.getInstance().colorForKey("title_bar_text"));
        heading.setText("Hello " + firstName);
    }

}
