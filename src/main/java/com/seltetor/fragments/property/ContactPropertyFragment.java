/*
 * Shows a contact screen with a call button and an email button for the property. onCreateView
 * inflates the layout, applies screen settings and the title bar, then findViews styles both
 * buttons, wires their clicks and hides them. The getData override fetches property data through
 * PropertyAPI behind a progress dialog and reveals each button only when the matching phone or
 * email is non-empty. Both click paths read the stored property field, so they depend on that
 * fetch having filled it.
 */
package com.seltetor.fragments.property;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.BaseFragment;
import com.seltetor.fragments.MainActivity;
import com.seltetor.listeners.OnCallListener;
import com.seltetor.models.PropertyData;
import com.seltetor.models.ScreenConfig;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.ModelResult;
import com.seltetor.sdk.PropertyAPI;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.dialogs.Progresser;
import com.seltetor.widgets.dialogs.Prompt;

public class ContactPropertyFragment extends BaseFragment {
	/**
	 * Serves both as the screen name returned by getScreenName and as the title bar text.
	 */
	public static final String Tag = "Contact Property";
	
	private MainActivity mainActivity;
	private RelativeLayout mainLayout;
	private ScreenConfig screenConfig;
	
	private LinearLayout callNowButton;
	private LinearLayout sendEmailButton;
	
	private TextView callNowIcon;
	private TextView callNowLabel;
	private TextView sendEmailIcon;
	private TextView sendEmailLabel;
	
	/**
	 * Assigned only in the getData success callback. The click handlers dereference it, and each
	 * button stays GONE until this is set with a non-empty phone or email.
	 */
	private PropertyData property;
	
	@Override
	public String getScreenName() {
		return Tag;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent and returned to the framework, which attaches it to the
		// container itself.
		View viewMain = inflater.inflate(R.layout.contact_property, null);
		mainActivity = (MainActivity)getActivity();
		mainLayout = mainActivity.getMainLayout();
		screenConfig = Utils.applyScreenSettings((MainActivity)getActivity(), mainLayout, "ContactPropertyFragment");
		mainActivity.setTitleBar(true, true, Tag, "", "ContactPropertyFragment", null);
		
		findViews(viewMain);
		
		return viewMain;
	}
	
    private void findViews(View parent) {
    	callNowButton = (LinearLayout)parent.findViewById(R.id.call_now_button);
    	callNowButton.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
    	callNowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The confirmation dialog shows the phone number as its message, and the same
				// number is handed to OnCallListener for the confirm action.
				Prompt.showOkCancelDialog(getActivity(), getString(R.string.prompt_confirmation), property.getInformation().getPhone(), new OnCallListener(getActivity(), property.getInformation().getPhone()));
			}
		});
    	// Hidden at creation so nothing is clickable before data arrives. getData turns it visible
    	// only for a non-empty phone.
    	callNowButton.setVisibility(View.GONE);
    	callNowIcon = (TextView)callNowButton.findViewById(R.id.call_now_icon);
    	callNowIcon.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
    	// Html.fromHtml turns the numeric character reference into one character, which the view
    	// draws with its font as the icon.
    	callNowIcon.setText(Html.fromHtml("&#xe0ea;"));
    	
    	callNowLabel = (TextView)callNowButton.findViewById(R.id.call_now_label);
    	callNowLabel.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
    	callNowLabel.setText("CALL NOW");
    	
    	sendEmailButton = (LinearLayout)parent.findViewById(R.id.send_email_button);
    	sendEmailButton.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
    	sendEmailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendEmail();
			}
		});
    	sendEmailButton.setVisibility(View.GONE);
    	sendEmailIcon = (TextView)sendEmailButton.findViewById(R.id.send_email_icon);
    	sendEmailIcon.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
    	sendEmailIcon.setText(Html.fromHtml("&#xe139;"));
    	
    	sendEmailLabel = (TextView)sendEmailButton.findViewById(R.id.send_email_label);
    	sendEmailLabel.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
    	sendEmailLabel.setText("SEND EMAIL");
    }
    
	@Override
	protected void getData() {
		// The dialog opened here is closed only at the end of the onSuccess override below.
		Progresser.show(mainActivity, getString(R.string.prompt_getting_data));
		PropertyAPI propertyAPI = new PropertyAPI(getActivity());
		propertyAPI.dataWithCache(new DefaultHttpCallback(){
			@Override
			public void onSuccess(ModelResult result) {
				property = (PropertyData)result.getObj();
				// Marks the data as loaded only when the result object is non-null.
				dataGetted = property != null;
				if(property != null && property.getInformation() != null){
					// An email that is null or of length 0 leaves the button hidden. For example,
					// an empty string "" fails length() > 0.
					if(property.getInformation().getEmail() != null && property.getInformation().getEmail().length() > 0){
						sendEmailButton.setVisibility(View.VISIBLE);
					}
					// Same rule as the email check: only a phone of length 1 or more shows the
					// call button.
					if(property.getInformation().getPhone() != null && property.getInformation().getPhone().length() > 0){
						callNowButton.setVisibility(View.VISIBLE);
					}
				}
				Progresser.close();
			}
		});
	}
	
	private void sendEmail() {  
		Intent mail = new Intent(Intent.ACTION_VIEW);  
		// An ACTION_VIEW intent with a mailto URI lets the system choose an email app. The subject
		// is fixed and the body is left empty.
		mail.setData(Uri.parse("mailto:" + property.getInformation().getEmail() + "?subject=Mobile App - Contact Request&body="));  
        startActivity(mail);
    }

}
