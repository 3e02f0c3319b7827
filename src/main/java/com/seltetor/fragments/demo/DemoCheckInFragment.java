/*
 * Drives a reservation check-in form: it shows the reservation, keeps the two deposit options from
 * both being checked, checks the entries and then swaps the form for a success panel. onAttach
 * keeps the hosting MainActivity, onCreateView inflates the layout and findViews looks up the
 * views and wires their listeners, and getData reads a ReservationDetail from the arguments and
 * fills both the form and the hidden success panel. validate compares the entered name with that
 * stored detail, so getData must have filled it before submit means anything. Submitting sends no
 * request; it shows a progress dialog for two seconds and then switches panels.
 */
package com.seltetor.fragments.demo;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.seltetor.R;
import com.seltetor.fragments.BaseFragment;
import com.seltetor.fragments.MainActivity;
import com.seltetor.models.ReservationDetail;
import com.seltetor.utils.DateUtils;
import com.seltetor.widgets.dialogs.Progresser;

import java.util.Date;

/**
 * DemoCheckInFragment class
 * Fragment is used for check in process
 */
public class DemoCheckInFragment extends BaseFragment {
    /**
     * Also returned by getScreenName as the screen name.
     */
    public final static String Tag = "Check-In";

    /**
     * Is used to return a screen name
     *
     * @return Return a screen name
     */
    @Override
    public String getScreenName() {
        return Tag;
    }

    // Main Activity
    protected MainActivity mActivity;

    // Scroll View
    ScrollView scrollView;

    // Success View
    LinearLayout successView;

    // Confirmation Number
    private TextView confirmationNumber;

    // Names
    private TextView names;

    // Total
    private TextView total;

    // Deposit
    private TextView deposit;

    // Balance Due
    private TextView balanceDue;

    // Security Deposit Checkbox
    private CheckBox securityDepositCheckbox;

    // Damage Waiver Checkbox
    private CheckBox damageWaiverCheckbox;

    // Full Name
    private EditText fullName;

    // Email Address
    private EditText emailAddress;

    // Date
    private EditText date;

    // Submit Button
    private Button submitButton;

    // Success Confirmation Number
    private TextView successConfirmationNumber;

    // Success Guest Name
    private TextView successGuestName;

    // Success Room Name
    private TextView successRoomName;

    // Success Stay Dates
    private TextView successStayDates;

    // Success Number Of Guests
    private TextView successNumberOfGuests;

    // Reservation Detail
    private ReservationDetail detail;

    /** Lifecycle Events */

    /**
     * Inflates the check in layout and finds its views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.demo_check_in, container, false);
        // getData writes into the fields set here, so the views must be found before the form can
        // be filled.
        findViews(view);

        return view;
    }

    /**
     * Called when the fragment is first attached to its context.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast needs the host to be a MainActivity; any other host throws ClassCastException
        // on attach.
        mActivity = (MainActivity) context;
    }

    /**
     * Is used to find all the ui views
     *
     * @param view View
     */
    private void findViews(View view) {
        // Every later lookup goes through this parent, so each id must sit inside the
        // demo_check_in_parent layout.
        ConstraintLayout layout = (ConstraintLayout) view.findViewById(R.id.demo_check_in_parent);
        scrollView = (ScrollView) layout.findViewById(R.id.demo_check_in_scroll_view);

        confirmationNumber = (TextView) layout.findViewById(R.id.demo_check_in_conf_number);
        names = (TextView) layout.findViewById(R.id.demo_check_in_names);
        total = (TextView) layout.findViewById(R.id.demo_check_in_total);
        deposit = (TextView) layout.findViewById(R.id.demo_check_in_deposit);
        balanceDue = (TextView) layout.findViewById(R.id.demo_check_in_balance_due);

        securityDepositCheckbox = (CheckBox) layout.findViewById(R.id.demo_check_in_security_deposit_checkbox);
        damageWaiverCheckbox = (CheckBox) layout.findViewById(R.id.demo_check_in_damageWaiver_checkbox);
        fullName = (EditText) layout.findViewById(R.id.demo_check_in_name_text);
        emailAddress = (EditText) layout.findViewById(R.id.demo_check_in_email_text);
        date = (EditText) layout.findViewById(R.id.demo_check_in_date_text);
        submitButton = (Button) layout.findViewById(R.id.demo_check_in_submit);

        successView = (LinearLayout) layout.findViewById(R.id.demo_check_in_success_view);
        successConfirmationNumber = (TextView) layout.findViewById(R.id.demo_check_in_confirmation_success_number);
        successGuestName = (TextView) layout.findViewById(R.id.demo_check_in_confirmation_success_name);
        successRoomName = (TextView) layout.findViewById(R.id.demo_check_in_confirmation_success_room);
        successStayDates = (TextView) layout.findViewById(R.id.demo_check_in_confirmation_success_stay_dates);
        successNumberOfGuests = (TextView) layout.findViewById(R.id.demo_check_in_confirmation_success_guests);

        // Prefills today's date as two-digit month, two-digit day and four-digit year, separated
        // by slashes.
        date.setText(DateUtils.getDateString(new Date(), "MM/dd/yyyy"));

        // The two deposit options exclude each other
        securityDepositCheckbox.setOnCheckedChangeListener(((button, checked) -> {
            // Only checking clears the other box; unchecking does nothing, so both can end
            // unchecked, which validate rejects.
            if (checked) {
                damageWaiverCheckbox.setChecked(false);
            }
        }));

        damageWaiverCheckbox.setOnCheckedChangeListener((button, checked) -> {
            if (checked) {
                securityDepositCheckbox.setChecked(false);
            }
        });

        submitButton.setOnClickListener(clickedView -> {
            // The progress dialog and panel swap happen only after every check passes; a failed
            // check leaves just its alert.
            if (validate()) {
                Progresser.show(mActivity);
                // A Handler built without arguments uses the current thread's looper; the click
                // arrives on the UI thread, so the delayed view changes run there too.
                Handler handler = new Handler();
                // After 2000 ms the form scroll view is hidden, the success panel shown and the
                // progress dialog closed.
                handler.postDelayed(() -> {
                    scrollView.setVisibility(View.GONE);
                    successView.setVisibility(View.VISIBLE);
                    Progresser.close();
                }, 2000);
            }
        });
    }

    /**
     * Is used to validate entered data
     *
     * @return Return true if the entered data is valid
     */
    private boolean validate() {
        // Checks run in order and the first failure shows its alert and returns false, so the user
        // sees one message at a time.
        if (!securityDepositCheckbox.isChecked() && !damageWaiverCheckbox.isChecked()) {
            showAlert("Please choose at least one security deposit option!");
            return false;
        }

        if (fullName.getText().length() == 0) {
            showAlert("Please enter full name!");
            return false;
        }

        // Whitespace is stripped from both sides and case is ignored: "ana maria ruiz" against
        // first name "Ana Maria" and last name "Ruiz" becomes "anamariaruiz" versus
        // "AnaMariaRuiz", which match.
        String enteredName = fullName.getText().toString().replaceAll("\\s", "");
        if (!enteredName.equalsIgnoreCase((detail.getFirstName() + detail.getLastName()).replaceAll("\\s", ""))) {
            showAlert("The entered name must match the name on the reservation!");
            return false;
        }

        // Only asks for a non-empty value containing "@" somewhere, so "a@" passes.
        if (emailAddress.getText().length() == 0 || emailAddress.getText().toString().indexOf("@") < 0) {
            showAlert("Please enter valid email address!");
            return false;
        }

        return true;
    }

    /**
     * Is used to show alert
     *
     * @param message Message to show
     */
    private void showAlert(String message) {
        // The title is empty and the OK label comes from the static MainActivity instance's string
        // resources.
        new AlertDialog.Builder(this.mActivity, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle("")
                .setMessage(message)
                .setPositiveButton(MainActivity.mainActivityInstance.getString(R.string.ok), (dialog, which) -> {
                    dialog.dismiss();
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Is used to get the necessary data for rendering the UI
     */
    @Override
    protected void getData() {
        try {
            Bundle bundle = this.getArguments();

            // The caller must put a serializable ReservationDetail under the key "detail".
            this.detail = (ReservationDetail) bundle.getSerializable("detail");

            confirmationNumber.setText("Conf# " + detail.getConfirmationNumber());
            names.setText(detail.getFirstName() + " " + detail.getLastName());
            // The email field is prefilled from the reservation, so it passes validate unless the
            // user clears it or the stored value lacks "@".
            emailAddress.setText(detail.getEmail());
            total.setText("Total $" + detail.getTotalPrice());
            balanceDue.setText("Balance Due $" + detail.getBalanceDue());
            deposit.setText("Deposit $" + detail.getDepositPaid());

            // The success panel is filled now but stays hidden until the delayed swap after
            // submit.
            successConfirmationNumber.setText("Confirmation Number: " + detail.getConfirmationNumber());
            successGuestName.setText("Guest Name: " + detail.getFirstName() + " " + detail.getLastName());
            successRoomName.setText("Room Name: " + detail.getRoomTypeDesc());
            successStayDates.setText("Stay Dates: " + detail.getArrival() + " - " + detail.getDeparture());
            // The parentheses make the addition numeric before string concatenation: 2 adults and
            // 1 child give "Number of Guests: 3"; without them the text would read "21".
            successNumberOfGuests.setText("Number of Guests: " + (detail.getAdults() + detail.getChildren()));
        } catch (Exception ex) {

        }
    }
}
