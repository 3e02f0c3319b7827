/*
 * Lists the units of one accommodation passed in the arguments under "accommodation". onCreate
 * takes the unit list from it. onCreateView sets up a PagerListView with a header and a
 * bottom-logo footer. The header holds the accommodation name followed by the units string, a
 * themed divider, and a no-result prompt. getData and updateUi both call updateAccommodations,
 * which hands the units to the adapter and shows the prompt only when the adapter holds no items.
 */
package com.seltetor.fragments.property;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.adapters.AccommodationsUnitsAdapter;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.BaseFragment;
import com.seltetor.fragments.MainActivity;
import com.seltetor.models.Accommodation;
import com.seltetor.models.AccommodationUnit;
import com.seltetor.models.ScreenConfig;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.PagerListView;

import java.util.List;

public class PropertyUnitsFragment extends BaseFragment
{

    public static final String Tag = "Property-AccomodationUnit";

    private Accommodation accommodation;
    /**
     * May be null, in which case updateAccommodations adds nothing and shows the empty prompt.
     */
    private List<AccommodationUnit> units;
    private AccommodationsUnitsAdapter adapter;
    private PagerListView list;

    private TextView prompt;
    /*-----------------Theme---------------------------*/
    private RelativeLayout mainLayout;
    private ScreenConfig screenConfig;
    private MainActivity mainActivity;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
        accommodation = (Accommodation) getArguments().getSerializable("accommodation");
        units = accommodation.getUnits();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View layout = inflater.inflate(R.layout.f_property_accomodation, null);
        /*-----------------Theme---------------------------*/
        mainActivity = (MainActivity) getActivity();
        mainLayout = mainActivity.getMainLayout();
        screenConfig = Utils.applyScreenSettings((MainActivity) getActivity(), mainLayout, "PropertyUnitsFragment");

        ((MainActivity) getActivity()).setTitleBar(true, true, SingleAppConfig.getInstance().getHotelName(), "", "PropertyUnitsFragment", null);

        list = (PagerListView) layout.findViewById(R.id.list);
        adapter = new AccommodationsUnitsAdapter(getActivity());

        // The header and footer are added before setAdapter, which older Android ListView versions
        // require for addHeaderView and addFooterView.
        View header = inflater.inflate(R.layout.property_header_accommodation, null);
        /*-----------------Theme coloring ---------------------------*/
        header.findViewById(R.id.view_1).setBackgroundColor(SingleAppConfig.getInstance().colorForKey("list_divider"));

        ((TextView) header.findViewById(R.id.property_header_accommodations_title)).setText(accommodation.getAccommodationName() + " " + getString(R.string.units));
        // The prompt lives in the header, so it scrolls with the list and is shown or hidden by
        // updateAccommodations.
        prompt = (TextView) header.findViewById(R.id.no_result_prompt);
        /* font colours  */
        prompt.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));

        View footer = inflater.inflate(R.layout.layout_bottom_logo, null);
        list.addHeaderView(header);
        list.addFooterView(footer);
        list.setAdapter(adapter);

        return layout;
    }

    @Override
    protected void getData()
    {
        updateAccommodations();
    }

    @Override
    protected void updateUi()
    {
        updateAccommodations();
    }

    private void updateAccommodations()
    {
        if (units != null)
        {
            // After adding, notifyDataSetChanged makes the list redraw its rows from the adapter's
            // items.
            adapter.addItems(units);
            adapter.notifyDataSetChanged();
        }

        // Checks the adapter's items rather than units, so the prompt matches what the list
        // actually holds, including when units is null.
        if (adapter.getItems().isEmpty())
        {
            prompt.setVisibility(View.VISIBLE);
        }
        else
        {
            prompt.setVisibility(View.GONE);
        }
    }

	@Override
	public String getScreenName() {
		return Tag;
	}
}
