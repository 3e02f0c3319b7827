/*
 * Shows property categories for check-in and, when the user's position is known, puts a leading
 * "Closest" category holding the three nearest properties. getData first fetches the categories.
 * If fine-location permission is missing it asks MainActivity to show the location dialog with
 * this fragment as listener; otherwise it reads the saved coordinates from Utils. With non-zero
 * coordinates a second request fetches properties for that position, sorts them by distance and
 * fills the Closest category before setRecyclerView flattens everything into adapter rows.
 * requestLocation feeds a fresh position back through setLocation, which saves it and runs getData
 * again.
 */
package com.seltetor.fragments.multi;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.seltetor.R;
import com.seltetor.adapters.multi.BookSelectPropertyAdapter;
import com.seltetor.adapters.multi.BookSelectPropertyAdapterItem;
import com.seltetor.fragments.BaseFragment;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.utility.LocationRequestFragment;
import com.seltetor.models.MultiProperty;
import com.seltetor.models.MultiPropertyCategory;
import com.seltetor.models.Property;
import com.seltetor.models.PropertyCategory;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.ModelResult;
import com.seltetor.sdk.MultiPropertyCategoriesAPI;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.MultiNavigation;

import java.util.ArrayList;
import java.util.List;

public class MultiCheckInSelectPropertyFragment extends BaseFragment implements LocationRequestFragment.LocationRequestListener {
    public static final String Tag = "Choose Your Property";

    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;

    /**
     * These fields are null until a position is known. getData turns null into 0, and 0 in either
     * field means there is no usable position.
     */
    Double latitude = null;
    Double longitude = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.multi_check_in_select_property, null);
        MultiNavigation multiNavigation = (MultiNavigation) v.findViewById(R.id.multiNavigation);
        multiNavigation.setMultiNavigationTitle(Tag);
        findViews(v);
        return v;
    }

    @Override
    protected void getData() {
        // The fragment is held here so the anonymous callback can pass it on, because this inside
        // the callback refers to the callback.
        MultiCheckInSelectPropertyFragment thisFragment = this;

        MultiPropertyCategoriesAPI api = new MultiPropertyCategoriesAPI(MainActivity.mainActivityInstance);
        DefaultHttpCallback callback = new DefaultHttpCallback() {
            @Override
            public void onSuccess(ModelResult result) {
                MultiPropertyCategory multiCategory = (MultiPropertyCategory) result.getObj();
                List<PropertyCategory> categories = multiCategory.getCategories();
                if (categories != null && !categories.isEmpty()) {
                    // Without permission the saved coordinates are not read. The fields then keep
                    // whatever setLocation last stored, or stay null on a first visit.
                    if (ContextCompat.checkSelfPermission(MainActivity.mainActivityInstance,
                            Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        MainActivity.mainActivityInstance.showRequestLocationDialog(thisFragment);
                    } else {
                        latitude = Utils.getUserLatitude(MainActivity.mainActivityInstance);
                        longitude = Utils.getUserLongitude(MainActivity.mainActivityInstance);
                    }

                    // Replacing null with 0 lets the comparison below unbox safely, because
                    // unboxing a null Double there would throw a NullPointerException.
                    latitude = (latitude == null) ? 0 : latitude;
                    longitude = (longitude == null) ? 0 : longitude;

                    // Either coordinate being exactly 0 counts as unknown, and the categories are
                    // shown without a Closest section.
                    if(latitude != 0 && longitude != 0){
                        MultiPropertyCategoriesAPI propertiesApi = new MultiPropertyCategoriesAPI(MainActivity.mainActivityInstance);

                        DefaultHttpCallback propertiesCallback = new DefaultHttpCallback() {
                            @Override
                            public void onSuccess(ModelResult result) {
                                MultiProperty multiProperty = (MultiProperty) result.getObj();
                                List<Property> properties = multiProperty.getProperties();

                                // Sorts ascending by distance, with ties comparing as equal. For
                                // example, distances 5, 1, 3 come out as 1, 3, 5.
                                properties.sort((a, b) -> {
                                    if (a.getDistance() == b.getDistance()) {
                                        return 0;
                                    }
                                    return a.getDistance() < b.getDistance() ? -1 : 1;
                                });

                                // Put the three nearest properties into a leading "Closest" category
                                PropertyCategory firstCategory = categories.get(0);
                                // The id 999999 marks the Closest category. If the list already
                                // starts with it, that entry is reused; otherwise a new one is
                                // inserted at index 0 and everything else shifts down one place.
                                if (firstCategory.getCategoryId() != 999999) {
                                    PropertyCategory closePropertyCategory = new PropertyCategory();
                                    closePropertyCategory.setCategoryId(999999);
                                    closePropertyCategory.setCategoryName("Closest");
                                    categories.add(0, closePropertyCategory);
                                    firstCategory = categories.get(0);
                                }

                                List<Property> closeProperties = new ArrayList<>();
                                for (int j = 0; j < properties.size(); j++) {
                                    Property property = properties.get(j);
                                    // The loop stops after indices 0, 1 and 2, so at most three
                                    // properties go in. With two properties both are taken, and
                                    // with none the Closest header is shown with no rows under it.
                                    if (j > 2) {
                                        break;
                                    }
                                    closeProperties.add(property);
                                }

                                firstCategory.setProperties(closeProperties);

                                setRecyclerView(categories);
                            }

                            @Override
                            public void onFailure(int code, String message) {
                                super.onFailure(code, message);
                                // If the nearby-properties request fails, the fetched categories
                                // are still shown, only without Closest entries.
                                setRecyclerView(categories);
                            }
                        };
                        propertiesApi.properties(0, latitude, longitude, "", propertiesCallback);
                    }
                    else {
                        setRecyclerView(categories);
                    }
                }
            }

            @Override
            public void onFailure(int code, String message) {
                super.onFailure(code, message);
            }
        };
        api.categories(0, callback);
    }

    private void findViews(View v) {
        recyclerView = (RecyclerView) v.findViewById(R.id.multi_checkIn_recycler_view);
    }

    private void setRecyclerView(List<PropertyCategory> categories) {
        // An empty list returns early and leaves any current adapter in place.
        if(categories.isEmpty()) { return; }
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(MainActivity.mainActivityInstance);
        recyclerView.setLayoutManager(layoutManager);

        List<BookSelectPropertyAdapterItem> items = new ArrayList<>();
        for (int i = 0; i < categories.size(); i++) {
            PropertyCategory category = categories.get(i);
            items.add(new BookSelectPropertyAdapterItem(true, category.getCategoryName(), "", false));

            for (int j = 0; j < category.getProperties().size(); j++) {
                Property property = category.getProperties().get(j);
                items.add(new BookSelectPropertyAdapterItem(false, "", property.getName(), property.getRestrictSelection()));
            }
        }
        // This screen uses mode 2, while the booking screen uses 0 and the digital-key screen uses
        // 1.
        adapter = new BookSelectPropertyAdapter(items, categories, 2);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public String getScreenName() {
        return Tag;
    }

    @Override
    public void requestLocation() {
        setLocation();
    }
    /**
     * Takes MainActivity's current location and ignores it when it is null or either coordinate is
     * 0. A usable position is stored in the fields and saved through Utils, so later getData runs
     * can read it when permission is granted. The lists are then reloaded by calling getData
     * again.
     */
    public void setLocation() {
        Location location = MainActivity.mainActivityInstance.getCurrentLocation();
        if (location != null) {
            if (location.getLatitude() != 0 && location.getLongitude() != 0) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                Utils.saveUserLocation(MainActivity.mainActivityInstance, latitude, longitude);
                getData();
            }
        }
    }
}
