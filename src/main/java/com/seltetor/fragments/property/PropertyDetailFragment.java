/*
 * Shows one property's details. onCreateView applies the hosting MainActivity's screen settings
 * and title bar, then findViews caches and colors the views. getData loads the property through
 * PropertyAPI's cached call and passes it to updateUi, which fills the name, address, description
 * and check-in/out views. The three buttons go through onClick and do nothing until a property has
 * loaded. updateUi writes to the views findViews stored, so it only works after onCreateView has
 * run.
 */
package com.seltetor.fragments.property;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.PropertyBaseFragment;
import com.seltetor.models.MenuItem;
import com.seltetor.models.PropertyData;
import com.seltetor.models.ScreenConfig;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.ModelResult;
import com.seltetor.sdk.PropertyAPI;
import com.seltetor.utils.Utils;

import java.util.Locale;

public class PropertyDetailFragment extends PropertyBaseFragment implements View.OnClickListener
{
  /**
   * Returned by getScreenName as this screen's name.
   */
  public static final String Tag = "Property-Detail";

  private View contactProperty;

  private View       go_to_website;
  private TextView   propertyName;
  private TextView   propertyAddr;
  private TextView   propertyDes;
  private TextView   checkInTime;
  private TextView   checkOutTime;
  /**
   * Set only in the getData callback and null until then; onClick and updateUi both check it
   * before use.
   */
  private PropertyData property;

  private View viewMap;

  private RelativeLayout mainLayout;
  private MainActivity mainActivity;

  private TextView      checkOutLabel;
  private TextView checkInLabel;
  private ScreenConfig screenConfig;

  private LinearLayout      checkOutTimeContainer;
  private LinearLayout      checkInTimeContainer;
  private LinearLayout      socialMedia;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.f_property_detail, null);

    // The host must be a MainActivity, or this cast throws ClassCastException.
    mainActivity = (MainActivity) getActivity();
    mainLayout   = mainActivity.getMainLayout();
    // screenConfig must be set before findViews, which reads getHasTransparentTiles from it.
    screenConfig = Utils.applyScreenSettings((MainActivity)getActivity(),mainLayout,"PropertyDetailFragment");
    mainActivity.setTitleBar(true, true, SingleAppConfig.getInstance().getHotelName(), "", "PropertyDetailFragment", null);
    findViews(view);
    return view;
  }

  private void findViews(View v)
  {
    propertyName          = (TextView) v.findViewById(R.id.property_name);
    propertyAddr          = (TextView) v.findViewById(R.id.property_address);
    // Colors come from the app-wide config by role key: "body_content" for text, "body_heading"
    // for the title and "common_button_background" for buttons.
    propertyAddr.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
    propertyDes           = (TextView) v.findViewById(R.id.detail_content);
    propertyDes.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));


    checkInTime = (TextView) v.findViewById(R.id.check_in_time);
    checkInTime.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
    checkInTimeContainer = (LinearLayout) v.findViewById(R.id.check_in_time_container);

    checkOutTime = (TextView) v.findViewById(R.id.check_out_time);
    checkOutTime.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
    checkOutTimeContainer = (LinearLayout) v.findViewById(R.id.check_out_time_container);

    socialMedia = (LinearLayout) v.findViewById(R.id.social_media);

    viewMap = v.findViewById(R.id.view_map);
    viewMap.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
    viewMap.setOnClickListener(this);

    contactProperty = v.findViewById(R.id.contact_property);
    contactProperty.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
    contactProperty.setOnClickListener(this);

    go_to_website = v.findViewById(R.id.go_to_website);
    go_to_website.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
    go_to_website.setOnClickListener(this);
    // The config's hotel name shows until data arrives; updateUi then replaces it with the loaded
    // property's name.
    propertyName.setText(SingleAppConfig.getInstance().getHotelName());
    propertyName = (TextView) v.findViewById(R.id.property_name);
    propertyName.setTextColor(SingleAppConfig.getInstance().colorForKey("body_heading"));

    checkInLabel = (TextView) v.findViewById(R.id.check_in_label);
    checkInLabel.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
    checkOutLabel = (TextView) v.findViewById(R.id.check_out_label);
    checkOutLabel.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
    // With transparent tiles, the three button backgrounds take the activity's opacity as their
    // drawable alpha (0 to 255).
    if(screenConfig.getHasTransparentTiles()) {
      int transparency = mainActivity.getTransparentTilesOpacity();
      viewMap.getBackground().setAlpha(transparency);
      contactProperty.getBackground().setAlpha(transparency);
      go_to_website.getBackground().setAlpha(transparency);

    }

  }

  @Override public void onClick(View v)
  {
    switch(v.getId())
    {
      // Opens the contact screen by giving MainActivity.navigate a MenuItem whose link target is
      // "/contact-hotel".
      case R.id.contact_property:
        if(property != null)
        {
          MenuItem item = new MenuItem();
          item.setLinkTarget("/contact-hotel");
          mainActivity.navigate(item);
        }
        break;
      case R.id.go_to_website:
        if(property != null)
          Utils.goToWebsite(getActivity(), property.getLinks().getWebsite());
        break;
      case R.id.view_map:
        if(property != null)
        {
          // Builds a geo: URI that searches by text rather than coordinates. For example, address
          // "1 Main St", city "Springfield", state "IL" and name "Inn" give "geo:0,0?q=1 Main
          // St,Springfield,IL(Inn)".
          String curLocation = String.format(Locale.ENGLISH,"geo:0,0?q=%s,%s,%s(%s)",
              property.getInformation().getAddress(),property.getInformation().getCity(),property.getInformation().getState(),property.getInformation().getName());
          Intent localIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(curLocation));
          // resolveActivity returns null when no installed app handles the intent. Calling
          // startActivity then would throw ActivityNotFoundException, so a toast is shown instead.
          if(localIntent.resolveActivity(MainActivity.mainActivityInstance.getPackageManager()) != null)
          {
            PropertyDetailFragment.this.startActivity(localIntent);
          }
          else
          {
            Toast.makeText(MainActivity.mainActivityInstance,"No App found to open Map",Toast.LENGTH_LONG).show();
          }
        }

        break;

      default:
        break;
    }

  }

  @Override
  protected void getData()
  {
    PropertyAPI dataApi = new PropertyAPI(getActivity());
    dataApi.dataWithCache(new DefaultHttpCallback()
    {
      @Override
      public void onSuccess(ModelResult result)
      {
        // dataGetted records whether this load produced a property.
        property = (PropertyData) result.getObj();
        dataGetted = (property != null);

        // update the UI here
        updateUi();
      }
    });
  }

  @Override
  protected void updateUi()
  {
    if(property != null)
    {
      String name = property.getInformation().getName();
      // Street on the first line, then "city, state zip". For example, "1 Main St", "Springfield",
      // "IL", "62701" gives "1 Main St\nSpringfield, IL 62701".
      String addr = String.format("%s\n%s, %s %s",
          property.getInformation().getAddress(), property.getInformation().getCity(), property.getInformation().getState(), property.getInformation().getZip());
      String description = property.getInformation().getDescription();
      String checkInTime = property.getInformation().getCheckInTime();
      String checkOutTime = property.getInformation().getCheckOutTime();


      propertyName.setText(name);
      propertyAddr.setText(addr);
      propertyDes.setText(description);
      this.checkInTime.setText(checkInTime);
      this.checkOutTime.setText(checkOutTime);

      // Only made visible here, never hidden, so without social-media data the container keeps its
      // layout default.
      if(property.getInformation().getSocialMedia() != null)
        socialMedia.setVisibility(View.VISIBLE);

      /*Hide check in/out time if null or empty*/
      if(checkInTime == null || checkInTime != null && checkInTime.isEmpty())
        checkInTimeContainer.setVisibility(View.GONE);
      // Like check-in, the container is only hidden here and never shown again by this method.
      if(checkOutTime == null || checkOutTime != null && checkOutTime.isEmpty())
        checkOutTimeContainer.setVisibility(View.GONE);
    }

  }

  @Override
  public String getScreenName()
  {
    return Tag;
  }
}
