/*
 * Lets the user pick one value of an accommodation filter. The filter and a FragmentResultListener
 * come from the fragment's arguments, under "filter" and "fragment". The listener is passed to
 * SelectAdapter, and the cancel button leaves through MainActivity.popBackStack. getData reads the
 * filter and calls updateUi, which fills the adapter with an "all" row followed by the filter's
 * values.
 */
package com.seltetor.fragments.property;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.adapters.SelectAdapter;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.PropertyBaseFragment;
import com.seltetor.listeners.FragmentResultListener;
import com.seltetor.models.AccommodationFilter;
import com.seltetor.models.AccommodationFilterValue;
import com.seltetor.models.ScreenConfig;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.PagerListView;

public class PropertySelectFragment extends PropertyBaseFragment
{
  public static final String Tag = "Property-Select";
  private AccommodationFilter     filter;
  private PagerListView           list;
  private SelectAdapter           adapter;
  private Button                  cancel;
  private FragmentResultListener  listener;
  private TextView label;
  private RelativeLayout filterHeaderBackground;
  private LinearLayout filterBodyBackground;
  private RelativeLayout mainLayout;
  private MainActivity mainActivity;
  private ScreenConfig screenConfig;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.f_property_select, null);
    mainActivity = (MainActivity) getActivity();
    mainLayout   = mainActivity.getMainLayout();
    screenConfig =  Utils.applyScreenSettings((MainActivity)getActivity(),mainLayout,"PropertySelectFragment");
    mainActivity.setTitleBar(true, true, SingleAppConfig.getInstance().getHotelName(), "", "PropertySelectFragment", null);

    list = (PagerListView) view.findViewById(R.id.list);
    adapter = new SelectAdapter(getActivity());

    // Arguments are required: without them b is null and the next line throws
    // NullPointerException. A missing "fragment" entry leaves the adapter with a null listener.
    Bundle b = getArguments();
    listener = (FragmentResultListener) b.getSerializable("fragment");
    adapter.setListener(listener);
    list.setAdapter(adapter);

    cancel = (Button) view.findViewById(R.id.cancel_button);
    cancel.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
    cancel.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {

        // Cancel leaves without a selection by popping this fragment off the back stack.
        MainActivity activity = (MainActivity) getActivity();
        activity.popBackStack();
      }
    });
    label =(TextView)view.findViewById(R.id.select_label);
    // Label, body and header colors come from the config's filter-specific keys.
    label.setTextColor(SingleAppConfig.getInstance().colorForKey("accommodation_filter_selectable_item"));
    filterBodyBackground = (LinearLayout)view.findViewById(R.id.filter_body_background);
    filterBodyBackground.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("filter_body_background"));
    filterHeaderBackground = (RelativeLayout)view.findViewById(R.id.filter_header_background);
    filterHeaderBackground.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("filter_header_background"));


    return view;
  }

  @Override
  protected void getData()
  {
    Bundle b = getArguments();
    // updateUi uses label and adapter from onCreateView, so the view must exist before getData
    // runs. dataGetted is set only after updateUi returns.
    filter = (AccommodationFilter) b.getSerializable("filter");
    updateUi();
    dataGetted = (filter != null);
  }

  @Override
  protected void updateUi()
  {
    if(filter != null)
    {
      // The label joins the select_hotel string, a space and the filter name, for example
      // "<select_hotel> City".
      label.setText(getString(R.string.select_hotel) + " " + filter.getFilterName());
      adapter.setFilterType(filter.getFilterName());
      // A made-up first row named with the "all" string comes before the real values, so n filter
      // values give n+1 rows.
      AccommodationFilterValue value = new AccommodationFilterValue();
      value.setName(getString(R.string.all));
      adapter.addItem(value);
      adapter.addItems(filter.getFilterValues());
      adapter.notifyDataSetChanged();
    }
  }


  @Override
  public String getScreenName()
  {
    return Tag;
  }
}
