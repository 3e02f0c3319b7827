/*
 * Lists the devices that hold a digital key for the stored reservation and lets the user revoke
 * them or go to add another key. onCreateView loads the saved reservation lookup and attaches a
 * RevokeKeysListAdapter built with a reference to this fragment. getData fetches devices for the
 * reservation's confirmation number and hands them to updateDigitalKeyReservations, which refills
 * the adapter or, when none come back, shows a dialog whose OK opens the success screen. revokeKey
 * deletes one device and then calls getData again, so the list is rebuilt from the server after
 * each deletion.
 */
package com.seltetor.fragments.digitalKey;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.adapters.RevokeKeysListAdapter;
import com.seltetor.adapters.RevokeKeysListAdapterItem;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.BaseFragment;
import com.seltetor.fragments.MainActivity;
import com.seltetor.models.DigitalKeys.DigitalKeyReservation;
import com.seltetor.models.ReservationLookupData;
import com.seltetor.models.ScreenConfig;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.DigitalKeysAPI;
import com.seltetor.sdk.ModelResult;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.dialogs.Progresser;

import java.util.ArrayList;
import java.util.List;

public class DigitalKeyRevokeFragment extends BaseFragment {
    /**
     * The same text is returned by getScreenName as this screen's name.
     */
    public final static String Tag = "Revoke Key";

    @Override
    public String getScreenName() {
        return Tag;
    }

    public static DigitalKeyRevokeFragment newInstance() {
        DigitalKeyRevokeFragment fg = new DigitalKeyRevokeFragment();
        Bundle bundle = new Bundle();
        fg.setArguments(bundle);
        return fg;
    }

    /**
     * Set in _onAttach by casting the attaching context, so this fragment only works inside
     * MainActivity.
     */
    protected MainActivity mActivity;
    private RelativeLayout mainLayout;
    private ScreenConfig screenConfig;
    private TextView revokeHeading;
    private TextView revokeInstructions;
    private ListView revokeKeysList;

    private LinearLayout addKeyButton;
    private TextView addKeyButtonIcon;
    private TextView addKeyButtonLabel;

    private ReservationLookupData reservationLookup;

    private RevokeKeysListAdapter adapter;

    /**
     * Fragment Life Cycle
     */

    @Override
    public void onAttach(Activity activity) {
        // Both onAttach overloads route into _onAttach, so mActivity is set whichever overload the
        // platform calls.
        super.onAttach(activity);
        _onAttach(activity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        _onAttach(context);
    }

    private void _onAttach(Context context) {
        mActivity = (MainActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.digital_key_revoke, null);

        // getData reads this lookup's confirmation number when it fetches the device list.
        reservationLookup = Utils.GetExistingReservationLookup(mActivity);

        revokeKeysList = (ListView)view.findViewById(R.id.digital_key_revoke_keys_list);
        // The adapter is attached before any data arrives; it shows whatever items it holds until
        // getData replaces them.
        adapter = new RevokeKeysListAdapter(mActivity, this);
        revokeKeysList.setAdapter(adapter);
        findViews(view);

        // Uses mainLayout, which findViews assigns, so findViews must run first.
        screenConfig = Utils.applyScreenSettings((MainActivity)getActivity(), mainLayout, "DigitalKeyRevokeFragment");
        return view;
    }


    private void findViews(View view){
        mainLayout = mActivity.getMainLayout();

        revokeHeading = (TextView)view.findViewById(R.id.digital_key_revoke_heading);
        revokeHeading.setText(R.string.digital_key_revoke);
        revokeHeading.setTextColor(SingleAppConfig.getInstance().colorForKey("body_heading"));

        revokeInstructions = (TextView)view.findViewById(R.id.digital_key_revoke_instructions);
        revokeInstructions.setText(R.string.digital_key_revoke_text);
        revokeInstructions.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));

        addKeyButton = (LinearLayout)view.findViewById(R.id.digital_key_revoke_add_another_button);
        addKeyButton.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
        addKeyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the add-key screen through the host activity.
                DigitalKeyRevokeFragment.this.mActivity.startFragment(DigitalKeyAddFragment.newInstance(), "Add Key", null, null, null);
            }
        });

        addKeyButtonIcon = (TextView)addKeyButton.findViewById(R.id.digital_key_revoke_add_another_icon);
        addKeyButtonIcon.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
        // Html.fromHtml turns the numeric character reference into one character, which is shown
        // as the icon glyph.
        addKeyButtonIcon.setText(Html.fromHtml("&#xfa4c;"));

        addKeyButtonLabel = (TextView)addKeyButton.findViewById(R.id.digital_key_revoke_add_another_label);
        addKeyButtonLabel.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
        addKeyButtonLabel.setText(R.string.digital_key_add_another);

    }
    /**
     * Holds the last list returned by getData; it is null when the server returned no list.
     */
    private List<DigitalKeyReservation> reservations;
    @Override
    public void getData() {
        DigitalKeysAPI api = new DigitalKeysAPI(mActivity);
        Progresser.show(getActivity(), getString(R.string.prompt_getting_data));
        DefaultHttpCallback callback = new DefaultHttpCallback() {
            @Override
            public void onSuccess(ModelResult result) {
                reservations = result.getList();
                // The flag is true whenever a list object arrived, so an empty list still counts
                // as fetched.
                dataGetted  = reservations!=null;

                // A null or empty result goes to the no-keys dialog rather than clearing the list.
                updateDigitalKeyReservations(reservations);
                Progresser.close();
            }

            @Override
            public void onFailure(int code, String errorMsg) {
                super.onFailure(code, errorMsg);
            }
        };
        // Devices are looked up by the reservation's confirmation number.
        api.getDevicesForReservation(reservationLookup.getConfirmationNumber(), callback);
    }
    private void updateDigitalKeyReservations(List<DigitalKeyReservation> results) {
        if((results != null)&&(results.size() > 0)) {
            // The item list is replaced, not appended to, so refetching after a revoke does not
            // duplicate rows: with 3 devices, revoking one and refetching 2 leaves 2 rows.
            adapter.revokeKeyAdapterItems = new ArrayList<>();
            for (DigitalKeyReservation re : results){
                adapter.revokeKeyAdapterItems.add(new RevokeKeysListAdapterItem(re));
            }
            adapter.notifyDataSetChanged();
        }else{
            // In this branch the adapter keeps its previous items; the only way on is the dialog's
            // OK, which opens the success screen with false.
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(mActivity, android.R.style.Theme_Material_Dialog_Alert);
            builder.setTitle("No additional keys available")
                    .setMessage(Html.fromHtml("No keys available to revoke"))
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            DigitalKeyRevokeFragment.this.mActivity.startFragment(DigitalKeySuccessFragment.newInstance(false), "Success", null, null, null);
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }
    public void revokeKey(DigitalKeyReservation key) {
        DigitalKeysAPI api = new DigitalKeysAPI(mActivity);
        Progresser.show(mActivity, getString(R.string.prompt_getting_data));
        DefaultHttpCallback callback = new DefaultHttpCallback() {
            @Override
            public void onSuccess(ModelResult result) {
                Progresser.close();
                // Refetches the device list so the revoked device drops out of the adapter.
                DigitalKeyRevokeFragment.this.getData();
            }

            @Override
            public void onFailure(int code, String errorMsg) {
                Progresser.close();
                super.onFailure(code, errorMsg);
            }
        };
        // The device to remove is identified by the chosen key's confirmation number together with
        // its device token.
        api.deleteDeviceForReservation(key.getConfirmationNumber() ,key.getDeviceToken(), callback);
    }
}
