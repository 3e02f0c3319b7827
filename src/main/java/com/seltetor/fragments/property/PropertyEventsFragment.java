/*
 * Shows an events list: a PagerListView using a DiscountAdapter, framed by a header titled with
 * the events string and a bottom-logo footer. getData and updateUi have empty bodies, so this
 * class adds no rows to the adapter.
 */
package com.seltetor.fragments.property;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.adapters.DiscountAdapter;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.PropertyBaseFragment;
import com.seltetor.widgets.PagerListView;

public class PropertyEventsFragment extends PropertyBaseFragment
{
  public static final String Tag = "Property-Events";

  private PagerListView list;
  private DiscountAdapter adapter;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.f_property_events, null);
    
    list = (PagerListView) view.findViewById(R.id.list);
    adapter = new DiscountAdapter(getActivity());
    
    // The header layout is shared with the discounts screen. Its title is replaced with the events
    // string, while the no_reservations text is only recolored.
    View header = inflater.inflate(R.layout.explore_discounts_header, null);
    TextView headerTitle =(TextView) header.findViewById(R.id.header_title);
    headerTitle.setTextColor(SingleAppConfig.getInstance().colorForKey("body_heading"));
    headerTitle.setText(getString(R.string.events));
    TextView noReservations =(TextView) header.findViewById(R.id.no_reservations);
    noReservations.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
    View footer = inflater.inflate(R.layout.layout_bottom_logo, null);
    // Header and footer are attached before setAdapter, so they frame the list from the start.
    list.addHeaderView(header);
    list.addFooterView(footer);

    list.setAdapter(adapter);
    return view;
  }

  @Override
  protected void getData()
  {
  }

  @Override
  protected void updateUi()
  {
    
  }

  @Override
  public String getScreenName()
  {
    return Tag;
  }
}
