/*
 * Lets a user ask for a password reset by email. The layout is inflated, its widgets are coloured
 * from app config keys, and the submit button checks the network, then that the email is non-blank
 * and well-formed, before calling the members API. While the request runs, the submit button shows
 * a processing label. The callback restores the label and shows a success or failure dialog, and
 * acknowledging success returns to the previous screen. Cancel pops the back stack, and tapping
 * the background or pausing hides the keyboard.
 */
package com.seltetor.fragments.welcome;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.WelcomeBaseFragment;
import com.seltetor.models.CallResult;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.MembersAPI;
import com.seltetor.sdk.ModelResult;
import com.seltetor.utils.StringUtils;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.dialogs.Prompt;

/**
 * Forgot password interface
 */
public class ForgotPwdFragment extends WelcomeBaseFragment implements
		View.OnClickListener {

	public static final String Tag = "Forgot Password";
	private EditText email;
	private Button login;
	private Button cancel;
	private TextView title;
	private TextView loginContent;
	private TextView loginUserNameCode;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.f_welcome_forgot_pwd, null);
		findViews(view);

		// Taps on the root view outside the input widgets dismiss the soft keyboard.
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Utils.hideSoftInput(getActivity());

			}
		});
		return view;
	}

	/**
	 * Stores the widget references that resetPwd and its callback use later; the colours come from
	 * config keys, so they replace whatever the layout sets.
	 */
	private void findViews(View view) {
		email = (EditText) view.findViewById(R.id.email);

		cancel = (Button) view.findViewById(R.id.cancel);
		cancel.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
		cancel.setOnClickListener(this);
		login = (Button) view.findViewById(R.id.login);
		login.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
		login.setOnClickListener(this);
		
		title = (TextView) view
				.findViewById(R.id.forgot_pwd_title);
		title.setTextColor(SingleAppConfig.getInstance().colorForKey("body_heading"));
		loginContent = (TextView) view
				.findViewById(R.id.login_content);
		loginContent.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
		loginUserNameCode = (TextView) view
				.findViewById(R.id.login_user_name_code_view);
		loginUserNameCode.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
		loginUserNameCode.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("secondary_button_background"));
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The button with the login id starts the password reset, not a sign-in.
		case R.id.login:
			resetPwd();
			break;

		// The cast requires this fragment to be hosted by MainActivity.
		case R.id.cancel:
			((MainActivity) getActivity()).popBackStack();
			break;

		default:
			break;
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		Utils.hideSoftInput(getActivity());
	}

	@Override
	protected void getData() {
		// do nothing

	}

	/**
	 * The title bar is set again on every resume, so returning to this screen restores it.
	 */
	@Override
	public void onResume() {
		super.onResume();
		((MainActivity) getActivity()).setTitleBar(true, false,
				getString(R.string.title_welcome), SingleAppConfig.getInstance().getHotelName(),
				"ForgotPwdFragment", null);
	}

	private void resetPwd() {
		// Without a network connection the method returns silently and shows no dialog.
		if (Utils.isNetworkAvailable(getActivity())) {
			if (StringUtils.isBlank(email.getText().toString())) {
				Prompt.showDialog(getActivity(),
						getString(R.string.prompt_error),
						getString(R.string.prompt_require_email));
				return;
			}

			if (!Utils.validEmail(email.getText().toString())) {
				Prompt.showDialog(getActivity(),
						getString(R.string.prompt_error),
						getString(R.string.prompt_invalid_email));
				return;
			}

			MembersAPI api = new MembersAPI(getActivity());

			DefaultHttpCallback handler = new DefaultHttpCallback() {

				@Override
				public void onSuccess(ModelResult model) {
					// The response can arrive after the fragment is detached, when getString would
					// throw and getActivity would return null, so the result is dropped.
					if (!isAdded())
						return;
					CallResult c = (CallResult) model.getObj();
					if (c != null && c.isSuccess()) {
						// Dismissing the success dialog leaves this screen.
						View.OnClickListener listener = new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {
								((MainActivity) getActivity()).popBackStack();
							}
						};

						Prompt.showDialog(getActivity(),
								getString(R.string.prompt_success),
								c.getMessage(), listener);

					} else {
						// A null result still shows a failure dialog, with an empty message.
						Prompt.showDialog(getActivity(),
								getString(R.string.prompt_failed),
								c != null ? c.getMessage() : "");
					}

					// The button label is restored after either dialog.
					login.setText(getString(R.string.reset_pwd_button));
				}

			};

			api.resetPassword(email.getText().toString(), handler);

			// The processing label marks the request as in flight until onSuccess restores it.
			login.setText(getString(R.string.processing_button));
			
		}

	}

	@Override
	protected void updateUi() {
		// do nothing

	}

	@Override
	public String getScreenName() {
		// The screen name is the constant Tag, "Forgot Password".
		return Tag;
	}

}
