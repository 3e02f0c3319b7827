package com.seltetor.fragments.digitalKey;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.seltetor.adapters.digitalKey.SelectDoorAdapter;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.BaseFragment;
import com.seltetor.fragments.MainActivity;
import com.seltetor.managers.DigitalKeys.DigitalKeysService;
import com.seltetor.managers.DigitalKeys.Models.DigitalKeysMobileKey;
import com.seltetor.models.DigitalKeys.DigitalKeyCreateResponse;
import com.seltetor.models.ReservationLookupData;
import com.seltetor.utils.TypefaceUtils;
import com.seltetor.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the doors the guest's keys open (several keys in range); tapping one scans for that door.
 */
public class DigitalKeySelectDoorFragment extends BaseFragment {

    public static final String Tag = "Select door";
    private static final String DIGITAL_KEY_CREATE_RESPONSE = "DIGITAL_KEY_CREATE_RESPONSE";

    private MainActivity mActivity;

    @Override
    public String getScreenName() {
        return Tag;
    }

    public static Fragment newInstance(DigitalKeyCreateResponse digitalKeyCreateResponse) {
        DigitalKeySelectDoorFragment fragment = new DigitalKeySelectDoorFragment();
        Bundle args = new Bundle();
        args.putSerializable(DIGITAL_KEY_CREATE_RESPONSE, digitalKeyCreateResponse);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (MainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Utils.applyScreenSettings(mActivity, mActivity.getMainLayout(), "DigitalKeySelectDoorFragment");
        DigitalKeyCreateResponse response = getArguments() == null ? null
                : (DigitalKeyCreateResponse) getArguments().getSerializable(DIGITAL_KEY_CREATE_RESPONSE);
        ReservationLookupData reservationLookup = Utils.GetExistingReservationLookup(mActivity);
        List<DigitalKeysMobileKey> doors = DigitalKeysService.getInstance().listMobileKeys(reservationLookup);
        int padding = Utils.dpToPixels(mActivity, 16);

        LinearLayout content = new LinearLayout(mActivity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, padding);

        TextView heading = new TextView(mActivity);
        heading.setText("Select the door to open");
        heading.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
        heading.setGravity(Gravity.CENTER_HORIZONTAL);
        heading.setPadding(0, 0, 0, padding);
        heading.setTextColor(SingleAppConfig.getInstance().colorForKey("body_heading"));
        TypefaceUtils.setTypeface(mActivity, heading, "fonts/Figtree-SemiBold.ttf");
        content.addView(heading);

        RecyclerView doorList = new RecyclerView(mActivity);
        doorList.setLayoutManager(new LinearLayoutManager(mActivity));
        doorList.setAdapter(new SelectDoorAdapter(doors != null ? doors : new ArrayList<>(), mActivity, response,
                reservationLookup, this));
        content.addView(doorList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        return content;
    }
}
