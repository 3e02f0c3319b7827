/*
 * Lets the user pick one property from a server-provided list and then switches the app into that
 * property's single-property mode on its reservations page. getData asks for location permission
 * or reads the saved user location, then requests the property list with those coordinates, using
 * 0,0 when none are known. The response is sorted by distance when a location exists and handed to
 * setUpSpinnerData. That method builds the spinner options and restores a persisted selection.
 * Selecting an item updates the button label and persists the position. Continue validates the
 * choice, finds the matching Property by name and calls ConfigureSingleApp. A later location grant
 * re-runs the whole fetch through setLocation.
 */
package com.seltetor.fragments.multi;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.seltetor.R;
import com.seltetor.config.MultiAppConfig;
import com.seltetor.fragments.BaseFragment;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.utility.LocationRequestFragment;
import com.seltetor.models.MultiProperty;
import com.seltetor.models.Property;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.ModelResult;
import com.seltetor.sdk.MultiPropertyCategoriesAPI;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.MultiNavigation;
import com.seltetor.widgets.dialogs.Progresser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MultiReservationSelectPropertyFragment extends BaseFragment implements LocationRequestFragment.LocationRequestListener {
    public static final String Tag = "Choose Your Property";
    private MultiNavigation multiNavigation;
    private Spinner spinner;
    private TextView heading, selectHotelButtonIcon, selectHotelButtonIcon2, selectHotelButtonLabel, continueButtonLabel;
    private LinearLayout holder, selectHotelButton, continueButton;
    /**
     * Stays null until the first successful response, and is replaced on every refetch.
     */
    List<Property> properties = null;
    /**
     * Holds the spinner's current text, including the placeholder; validate and
     * goToManageReservation read it.
     */
    String selectedProperty = "";
    /**
     * Always sits at spinner index 0. Comparisons against this exact text tell a real choice apart
     * from no choice.
     */
    String emptyOption = "Choose a property";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent. The layout's root attributes are not resolved against the
        // container.
        View view = inflater.inflate(R.layout.multi_reservation_select_property, null);


        multiNavigation = (MultiNavigation) view.findViewById(R.id.multiNavigation);
        multiNavigation.setMultiNavigationTitle(Tag);
        findViews(view);
        return view;
    }

    @Override
    protected void getData() {

        // Without the permission, the dialog is shown with this fragment as the listener, and the
        // request below still goes out with whatever coordinates are already held. Before any
        // grant those are null and become 0.
        if (ContextCompat.checkSelfPermission(MainActivity.mainActivityInstance, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            MainActivity.mainActivityInstance.showRequestLocationDialog(this);

        } else {
            latitude = Utils.getUserLatitude(MainActivity.mainActivityInstance);
            longitude = Utils.getUserLongitude(MainActivity.mainActivityInstance);
        }

        // From here on, 0 for either coordinate means no location is known. The sorting,
        // preselection and restore logic all branch on that.
        latitude = latitude != null ? latitude : 0D;
        longitude = longitude != null ? longitude : 0D;
        MultiPropertyCategoriesAPI api = new MultiPropertyCategoriesAPI(MainActivity.mainActivityInstance);
        api.properties(0, latitude, longitude, "", new DefaultHttpCallback() {
            @Override
            public void onSuccess(ModelResult result) {
                MultiProperty value = (MultiProperty) result.getObj();
                properties = value.getProperties();
                // Nearest first, by ascending getDistance. With no location the server order is
                // kept here and setUpSpinnerData sorts names alphabetically instead.
                if (latitude != 0 && longitude != 0) {
                    Collections.sort(properties, (property, property1) -> {
                        if (property.getDistance() == property1.getDistance())
                            return 0;
                        else if (property.getDistance() < property1.getDistance())
                            return -1;
                        else
                            return 1;
                    });
                }
                setUpSpinnerData();
            }

            @Override
            public void onFailure(int statusCode, String message) {
                // Failure falls through to the default handling only, so the spinner keeps its
                // previous adapter, or none on first load.
                super.onFailure(statusCode, message);
            }
        });
    }

    private void findViews(View view) {
        holder = view.findViewById(R.id.multi_reservation_select_holder);
        // Fixed hex background for the holder, unlike the widgets below, which take their colours
        // from MultiAppConfig.
        holder.setBackgroundColor(Color.parseColor("#2D2D2D"));

        heading = view.findViewById(R.id.multi_reservation_select_heading);
        heading.setTextColor(Color.WHITE);

        selectHotelButton = view.findViewById(R.id.multi_reservation_select_button);
        selectHotelButton.setBackgroundColor(Color.WHITE);
        // Alpha 200 of 255 leaves the white button background slightly translucent over the dark
        // holder.
        selectHotelButton.getBackground().setAlpha(200);
        selectHotelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The visible button only opens the spinner's dropdown. The spinner itself carries
                // the selection logic.
                spinner.performClick();
            }
        });


        selectHotelButtonIcon = view.findViewById(R.id.multi_reservation_select_button_icon);
        selectHotelButtonIcon.setTextColor(MultiAppConfig.getInstance().colorForKey("search_widget_icon_color"));
        selectHotelButtonIcon.setText(Html.fromHtml("&#xe01f;"));

        selectHotelButtonIcon2 = view.findViewById(R.id.multi_reservation_select_button_icon2);
        selectHotelButtonIcon2.setTextColor(MultiAppConfig.getInstance().colorForKey("search_widget_icon_color"));
        selectHotelButtonIcon2.setText(Html.fromHtml("&#xf153;"));

        selectHotelButtonLabel = view.findViewById(R.id.multi_reservation_select_button_label);
        selectHotelButtonLabel.setTextColor(MultiAppConfig.getInstance().colorForKey("search_widget_icon_color"));

        continueButton = view.findViewById(R.id.multi_reservation_select_continue_button);
        continueButton.setBackgroundColor(MultiAppConfig.getInstance().colorForKey("common_button_background"));
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToManageReservation();
            }
        });


        continueButtonLabel = view.findViewById(R.id.multi_reservation_select_continue_button_label);
        continueButtonLabel.setTextColor(MultiAppConfig.getInstance().colorForKey("common_button_text"));
        continueButtonLabel.setText(R.string.continue_button);

        spinner = view.findViewById(R.id.multi_reservation_select_spinner);
        // Setting an adapter or calling setSelection later fires this listener, so restoring a
        // position also persists it again.
        spinner.setOnItemSelectedListener(spinnerListener);
    }


    /**
     * Recreated on every setUpSpinnerData call, so a refetch fully replaces the options.
     */
    ArrayAdapter<String> propertyOptionsAdapter;

    private void setUpSpinnerData() {

        List<String> options = new ArrayList<String>();

        int selectedPosition = 0;

        for (int i = 0; i < properties.size(); i++) {
            // Properties with restricted selection are left out of the spinner but stay in
            // properties, where the name lookup in goToManageReservation can still find them.
            if (!properties.get(i).getRestrictSelection()) {
                options.add(properties.get(i).getName());
            }
        }

        // With a location, the distance order is kept and index 1, the nearest property, is
        // preselected. Otherwise names are sorted alphabetically and the placeholder at 0 is
        // preselected.
        if (latitude != 0 && longitude != 0) {
            selectedPosition = 1;
        } else {
            Collections.sort(options);
        }
        // Reverse, append, reverse puts the placeholder first. For example, sorted ["A","B"]
        // becomes ["B","A"], then ["B","A",placeholder], then [placeholder,"A","B"].
        Collections.reverse(options);
        options.add(emptyOption);
        Collections.reverse(options);

        propertyOptionsAdapter = new ArrayAdapter<>(MainActivity.mainActivityInstance, android.R.layout.simple_spinner_dropdown_item, options);
        spinner.setAdapter(propertyOptionsAdapter);
        propertyOptionsAdapter.notifyDataSetChanged();

        // If the user chose a property before, the saved position is restored. A known location
        // first overwrites the saved position with 1, the nearest entry.
        if (Utils.getDigitalKeyPropertyWasSelected(MainActivity.mainActivityInstance)) {
            if (selectedPosition != 0) {
                Utils.saveDigitalKeyPropertyInitialSelection(MainActivity.mainActivityInstance, 1);
            }
            int initialPosition = Utils.getDigitalKeyPropertyInitialSelection(MainActivity.mainActivityInstance);

            // A saved position past the end, such as 5 with only 4 options after the list shrank,
            // clears both saved values and falls back to the placeholder.
            if (initialPosition >= options.size()) {
                Utils.saveDigitalKeyPropertyWasSelected(MainActivity.mainActivityInstance, false);
                Utils.saveDigitalKeyPropertyInitialSelection(MainActivity.mainActivityInstance, 0);
                selectedPosition = 0;
            } else {
                selectedPosition = initialPosition;
            }
            spinner.setSelection(selectedPosition);

        } else {
            spinner.setSelection(selectedPosition);
            // A preselected nearest entry is also saved as the initial position. The was-selected
            // flag is only set in the listener for a real property.
            if (selectedPosition != 0) {
                Utils.saveDigitalKeyPropertyInitialSelection(MainActivity.mainActivityInstance, 1);
            }
        }
    }

    private void goToManageReservation() {
        if (validate()) {
            // The progress dialog is closed again at the end of the same synchronous call, whether
            // or not a property was found.
            Progresser.show(this.getActivity(), getString(R.string.prompt_getting_data));

            Property currentProperty = null;
            for (int i = 0; i < properties.size(); i++) {
                // Matching is by display name, and the first match wins. Two properties sharing a
                // name always resolve to the earlier one.
                if (properties.get(i).getName().equals(selectedProperty)) {
                    currentProperty = properties.get(i);
                    break;
                }
            }

            if (currentProperty != null) {
                // The reservations path and property name are stored before ConfigureSingleApp, so
                // they are in place when the single-property configuration runs.
                Utils.saveSharePersistent(MainActivity.mainActivityInstance, "linkToLoad", "/reservations");
                Utils.saveSharePersistent(MainActivity.mainActivityInstance, "PROPERTY_NAME", currentProperty.getName());
                MainActivity.mainActivityInstance.ConfigureSingleApp(currentProperty.getClientName(), false);
            }
            Progresser.close();
        }
    }

    private boolean validate() {
        String messages = "";

        // An empty, null or placeholder selection produces the hotel-selection message. Any
        // non-empty message blocks navigation.
        if (selectedProperty == null || selectedProperty.length() == 0 || selectedProperty.equals(emptyOption)) {
            messages = MainActivity.mainActivityInstance.getString(R.string.multi_digital_key_select_hotel);
        }

        if (messages != null && messages.length() > 0) {
            showAlert(messages);
            return false;
        }

        return true;
    }

    AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Every selection, the placeholder included, overwrites selectedProperty and the saved
            // position. Only a real property sets the was-selected flag.
            selectedProperty = parent.getItemAtPosition(position).toString();

            if (selectedProperty.length() > 0) {
                selectHotelButtonLabel.setText(selectedProperty);
                selectHotelButtonLabel.setTextSize(16);

                if (!selectedProperty.equals(emptyOption))
                    Utils.saveDigitalKeyPropertyWasSelected(MainActivity.mainActivityInstance, true);

                Utils.saveDigitalKeyPropertyInitialSelection(MainActivity.mainActivityInstance, position);

            } else {
                // Empty text gets the larger size, matching the button's unselected look. A chosen
                // name is shown at 16.
                selectHotelButtonLabel.setTextSize(20);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

    private void showAlert(String messages) {
        // The message is rendered as HTML. The OK button only dismisses the dialog.
        new AlertDialog.Builder(MainActivity.mainActivityInstance, android.R.style.Theme_Material_Dialog_Alert)
                .setMessage(Html.fromHtml(messages))
                .setPositiveButton(MainActivity.mainActivityInstance.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }


    @Override
    public String getScreenName() {

        return Tag;
    }


    /**
     * Null until a saved or current location is read. getData turns null into 0.
     */
    Double latitude, longitude;

    @Override
    public void requestLocation() {
        setLocation();
    }

    public void setLocation() {
        Location location = MainActivity.mainActivityInstance.getCurrentLocation();

        // A null location or a zero coordinate is ignored, so no second fetch happens and the list
        // fetched with 0,0 stays.
        if (location != null && location.getLatitude() != 0D && location.getLongitude() != 0D) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            // Saving before getData means the permission-granted branch of getData reads back
            // these same coordinates.
            Utils.saveUserLocation(MainActivity.mainActivityInstance, latitude, longitude);
            getData();
        }
    }
}
