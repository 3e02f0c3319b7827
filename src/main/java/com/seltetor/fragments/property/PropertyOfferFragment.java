/*
 * Lists hotel offers under a header that holds an email field and a sign-up button. getData
 * requests offers through PageContentAPI with a progress dialog open, and its success callback
 * hands them to updateUi and closes the dialog. A sign-up tap checks the address, first for blank
 * and then for format, and only an address passing both reaches signup. signup posts it and shows
 * the server's message in a dialog. Both requests open Progresser after starting the call and
 * close it in onSuccess.
 */
package com.seltetor.fragments.property;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.adapters.OfferAdapter;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.PropertyBaseFragment;
import com.seltetor.listeners.NoBlankSpaceTextWatcher;
import com.seltetor.models.CallResult;
import com.seltetor.models.HotelOffer;
import com.seltetor.models.ScreenConfig;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.ModelResult;
import com.seltetor.sdk.PageContentAPI;
import com.seltetor.utils.StringUtils;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.PagerListView;
import com.seltetor.widgets.dialogs.Progresser;
import com.seltetor.widgets.dialogs.Prompt;

import java.util.List;

public class PropertyOfferFragment extends PropertyBaseFragment implements View.OnClickListener
{
  public static final String Tag = "Property-Offers";
  private PagerListView list;
  private OfferAdapter adapter;
  private EditText email;
  private List<HotelOffer> offers;
  private TextView offerSignupLabel;
  private TextView offersTitle;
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
    View view = inflater.inflate(R.layout.f_property_offers, null);
    mainActivity = (MainActivity) getActivity();
    mainLayout   = mainActivity.getMainLayout();
    // screenConfig must be set before the transparency check below reads getHasTransparentTiles.
    screenConfig =  Utils.applyScreenSettings((MainActivity)getActivity(),mainLayout,"PropertyOfferFragment");
    mainActivity.setTitleBar(true, true, SingleAppConfig.getInstance().getHotelName(), "", "PropertyOfferFragment", null);
    list = (PagerListView) view.findViewById(R.id.list);
    adapter = new OfferAdapter(getActivity());

    View header = inflater.inflate(R.layout.property_header_offer, null);

    View signUp = header.findViewById(R.id.sign_up);
    signUp.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
    signUp.setOnClickListener(this);
    offerSignupLabel = (TextView) header.findViewById(R.id.offer_signup_label);
    offerSignupLabel.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content_heading"));
    offersTitle = (TextView) header.findViewById(R.id.offers_title);
    offersTitle.setTextColor(SingleAppConfig.getInstance().colorForKey("body_heading"));
    email = (EditText) header.findViewById(R.id.email);
    email.addTextChangedListener(new NoBlankSpaceTextWatcher(email));

    View footer = inflater.inflate(R.layout.layout_bottom_logo, null);

    // A tap on the header outside its controls hides the soft keyboard.
    header.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        Utils.hideSoftInput(getActivity());
      }
    });

    list.addHeaderView(header);
    list.addFooterView(footer);
    list.setAdapter(adapter);
    // Only the sign-up button's background takes the transparent-tile opacity here.
    if(screenConfig.getHasTransparentTiles()) {
      int transparency = mainActivity.getTransparentTilesOpacity();

        signUp.getBackground().setAlpha(transparency);


    }

    return view;
  }

  @Override public void onClick(View v)
  {
    switch(v.getId())
    {
      case R.id.sign_up:
      {
        String value = email.getText().toString();

        // Each failed check shows an error dialog and returns before any network call, so signup
        // only ever gets a non-blank, valid address.
        if(StringUtils.isBlank(value))
        {
          Prompt.showDialog(getActivity(), getString(R.string.prompt_error), getString(R.string.prompt_require_email));
          return;
        }

        if(!Utils.validEmail(value))
        {
          Prompt.showDialog(getActivity(), getString(R.string.prompt_error), getString(R.string.prompt_invalid_email));
          return;
        }

        signup(value);
      } break;

      default:
        break;
    }
  }

  @Override
  protected void getData()
  {
    PageContentAPI dataApi = new PageContentAPI(getActivity());
    dataApi.offers(new DefaultHttpCallback()
    {
      @Override
      public void onSuccess(ModelResult result)
      {
        offers = result.getList();
        // dataGetted is true for any non-null list, including an empty one.
        dataGetted = (offers != null);

        // update the UI here
        updateUi();

        Progresser.close();
      }
    });

    // The progress dialog opens after the request is issued and is closed inside onSuccess.
    Progresser.show(getActivity(), getString(R.string.prompt_getting_data));
  }

  @Override
  protected void updateUi()
  {
    if(offers != null)
    {
      adapter.addItems(offers);
      // The list redraws only after the adapter is notified of its new items.
      adapter.notifyDataSetChanged();
    }
  }

  private void signup(String value)
  {
    PageContentAPI dataApi = new PageContentAPI(getActivity());
    dataApi.offersSignup(value, new DefaultHttpCallback()
    {
      @Override
      public void onSuccess(ModelResult result)
      {
        CallResult status = (CallResult) result.getObj();
        // A null status or an unsuccessful one counts as failure. A null status shows an empty
        // message.
        if(status != null && status.isSuccess())
        {
          Prompt.showDialog(getActivity(), getString(R.string.prompt_success), status.getMessage());
          // The field is cleared only on success, so after a failure the typed address stays for a
          // retry.
          email.setText(StringUtils.EMPTY);
        }
        else
        {
          Prompt.showDialog(getActivity(), getString(R.string.prompt_failed), status != null ? status.getMessage() : StringUtils.EMPTY);
        }

        Progresser.close();
      }
    });

    Progresser.show(getActivity(), getString(R.string.prompt_sending_email));
    // The keyboard is hidden so the progress dialog and the result dialog are not covered.
    Utils.hideSoftInput(getActivity());
  }

  @Override
  public String getScreenName()
  {
    return Tag;
  }
}
