/*
 * Shows the screen that follows a digital key request and drives the unlock scan. On creation it
 * either calls the key-creation API (live) or builds a demo key from the reservation's room id. It
 * then registers the device endpoint through DigitalKeysService. When several keys exist it may
 * discover nearby locks first, and it runs a timed scan with a pulsing button. The callbacks share
 * reservationLookup, _digitalKeyCreateResponse, mobileKeys, multipleKeysInRange, _selectedDoor and
 * the second counters. In wallet-key mode the scan button stays hidden and add-to-wallet or
 * view-in-wallet buttons appear, and the key is re-requested on each resume after a pause.
 */
package com.seltetor.fragments.digitalKey;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.tapandpay.TapAndPay;
import com.google.android.gms.tapandpay.TapAndPayClient;
import com.google.android.gms.tasks.Task;
import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.BaseFragment;
import com.seltetor.fragments.MainActivity;
import com.seltetor.managers.DigitalKeys.DigitalKeysScanningCallback;
import com.seltetor.managers.DigitalKeys.DigitalKeysService;
import com.seltetor.managers.DigitalKeys.DiscoverNearbyLocksCallback;
import com.seltetor.managers.DigitalKeys.Models.DigitalKeysMobileKey;
import com.seltetor.managers.DigitalKeys.StartScanningStatus;
import com.seltetor.managers.DigitalKeys.UpdateEndpointCallback;
import com.seltetor.models.Analytics.ScreenUsageComponent;
import com.seltetor.models.DigitalKeys.DigitalKeyCreateResponse;
import com.seltetor.models.DigitalKeys.KeyRevokeStatus;
import com.seltetor.models.MenuItem;
import com.seltetor.models.ReservationLookupData;
import com.seltetor.models.ScreenConfig;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.DigitalKeysAPI;
import com.seltetor.sdk.HttpCallback;
import com.seltetor.sdk.ModelResult;
import com.seltetor.utils.ImageUtils;
import com.seltetor.utils.StringUtils;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.dialogs.Progresser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DigitalKeySuccessFragment extends BaseFragment {
	/**
	 * Returned by getScreenName as this screen's name.
	 */
	public static final String Tag = "Success";
	private LinearLayout goHomeButton;
	private TextView goHomeButtonIcon;
	private TextView goHomeButtonLabel;
	private DigitalKeyCreateResponse _digitalKeyCreateResponse;
	private TextView successText;
	private RelativeLayout mainLayout;
	private TextView successInstructionsText;
	private LinearLayout helpButton;
	private TextView helpButtonIcon;
	private TextView helpButtonLabel;
	private LinearLayout changeKeyButton;
	private TextView changeKeyButtonIcon;
	private TextView changeKeyButtonLabel;
	private LinearLayout addNewKeyButton;
	private TextView addNewKeyButtonIcon;
	private TextView addNewKeyButtonLabel;

	private LinearLayout digitalKeyScanButton;
	private TextView digitalKeyScanIcon;
	private TextView digitalKeyScanLabel;
	/**
	 * Length of a scan in one-second ticks of scanHandler: 60 for live keys, lowered to 20 by
	 * createDigitalKeyDemo.
	 */
	private int scanSecondsLimit = 6 * 10;

	private ImageView lockProviderLogo;
	private ImageView keyLoadingImage;
	private TextView keyLoadingLabel;
	private TextView keyLoadingSubLabel;
	private LinearLayout keyLoadingView;

	private LinearLayout roomNameView;
	private TextView roomNameLabel;
	/**
	 * Rooms this device's key opens, split from the create response's comma list, e.g. "101,102"
	 * becomes ["101", "102"]; the demo path holds only the reservation's room id.
	 */
	ArrayList<String> roomNumbersForDevice = new ArrayList<>();

	protected MainActivity mActivity;
	public DigitalKeySuccessFragment successFragment;
	/**
	 * Seconds counted by the running scan. 0 means idle or stopped, and any value at or above
	 * scanSecondsLimit means the scan is over; attemptScan starts a new scan only in those two
	 * states.
	 */
	int scanSeconds = 0;
	boolean showHelpTimer = true;
	/**
	 * Three separate handlers let stopScanTimer clear the scan and visibility callbacks without
	 * touching the lock-discovery timeout posted on keysInRangeHandler.
	 */
	final Handler scanHandler = new Handler();
	final Handler keysInRangeHandler = new Handler();
	final Handler visibilityCheckHandler = new Handler();
	ReservationLookupData reservationLookup;
	ObjectAnimator objAnim;
	List<DigitalKeysMobileKey> mobileKeys = new ArrayList<>();
	private List<DigitalKeysMobileKey> keysInRange = new ArrayList<>();
	/**
	 * Set only when nearby-lock discovery returned more than one lock. Together with more than one
	 * key and the select-door setting, it sends the scan button to the select-door screen instead
	 * of scanning.
	 */
	private boolean multipleKeysInRange = false;
	/**
	 * Door passed to startScanning and to the scan label; set from a single discovered lock, a
	 * single listed key, or the demo room.
	 */
	private DigitalKeysMobileKey _selectedDoor;
	int keysInRangeScanSeconds = 0;
	/**
	 * Discovery timeout in one-second ticks of keysInRangeHandler.
	 */
	int keysInRangeScanSecondsLimit = 10;
	/**
	 * Reset to true in every onCreateView. On the first endpoint completion in the multi-door or
	 * demo case, it makes the screen stop at the idle "Touch to Unlock" state instead of scanning,
	 * and it is then cleared.
	 */
	private boolean _initialLoad = true;
	private ScreenConfig screenConfig;
	/**
	 * Set by createDigitalKeyDemo so startScanTimer takes the demo path instead of contacting the
	 * lock service.
	 */
	private boolean _isDemo = false;

	private LinearLayout addToWalletLayout;
	private LinearLayout viewInWalletLayout;
	private ImageView addToGoogleWalletButton;
	private ImageView viewInGoogleWalletButton;

	/**
	 * Uses the same constant as Tag.
	 */
	@Override
	public String getScreenName() {
		return Tag;
	}

	/**
	 * showHelpTimer is assigned on the instance rather than stored in the arguments Bundle, which
	 * stays empty.
	 */
	public static DigitalKeySuccessFragment newInstance(boolean showHelpTimer) {
		DigitalKeySuccessFragment digitalKeySuccessFragment = new DigitalKeySuccessFragment();
		Bundle args = new Bundle();
		digitalKeySuccessFragment.setArguments(args);
		digitalKeySuccessFragment.showHelpTimer = showHelpTimer;
		return digitalKeySuccessFragment;
	}

	/**
	 * Both onAttach overloads funnel into _onAttach, so mActivity is set whichever one the
	 * platform calls; running it twice only repeats the same assignment.
	 */
	@Override
	@SuppressWarnings("deprecation")
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		_onAttach(activity);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		_onAttach(context);
	}

	private void _onAttach(Context context) {
		// The host must be a MainActivity, otherwise this cast throws ClassCastException; every
		// later step relies on mActivity.
		mActivity = (MainActivity) context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Builds the view, binds widgets, then starts key creation right away, so the loading view is
	 * visible on first display.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		successFragment = this;
		// Reset so a recreated view again waits for a tap after the first endpoint setup.
		_initialLoad = true;
		final View view = inflater.inflate(R.layout.digital_key_success, null);
		// The lookup is dereferenced just below to choose live or demo, so a saved reservation
		// must exist before this screen opens.
		reservationLookup = Utils.GetExistingReservationLookup(mActivity);
		findViews(view);
		// Needs mainLayout, which findViews takes from the activity, so findViews must run first.
		screenConfig = Utils.applyScreenSettings((MainActivity) getActivity(), mainLayout, "DigitalKeySuccessFragment");

		if (reservationLookup.getDigitalKeyLiveCall()) {
			createDigitalKey();
		} else {
			createDigitalKeyDemo();
		}

		return view;

	}

	/**
	 * refreshDigitalKeyOnResume is set by onPause only in wallet mode. Hiding the content and
	 * re-requesting the key lets the wallet-pass flag in the new response choose between the add
	 * and view buttons.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (refreshDigitalKeyOnResume) {
			refreshDigitalKeyOnResume = false;
			hideScanContent();
			createDigitalKey();
		}
	}

	/**
	 * Clearing surveyShown lets stopScanTimer show the survey again after the user comes back.
	 */
	@Override
	public void onPause() {
		super.onPause();
		surveyShown = false;

		if (SingleAppConfig.getInstance().getDigitalKeyConfig().getUseWalletKey()) {
			refreshDigitalKeyOnResume = true;
		}
	}

	/**
	 * Binds every widget and applies colours from the app config. It wires the button listeners,
	 * prepares the pulse animation and fills the room label. The content stays hidden until
	 * showScanContent runs.
	 */
	private void findViews(View view) {
		mainLayout = mActivity.getMainLayout();
		successText = view.findViewById(R.id.digital_key_success_text);
		int color = SingleAppConfig.getInstance().colorForKey("body_content");
		successText.setTextColor(color);
		successInstructionsText = view.findViewById(R.id.digital_key_success_instructions);
		String openingInstructionsText = SingleAppConfig.getInstance().getDigitalKeyConfig().getDigitalKeyOpeningInstructionsText();
		successInstructionsText.setText(openingInstructionsText);
		successInstructionsText.setTextColor(color);
		helpButton = view.findViewById(R.id.digital_key_success_help_button);
		color = SingleAppConfig.getInstance().colorForKey("common_button_background");
		helpButton.setBackgroundColor(color);
		helpButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Stops the scan and its handlers before leaving, so they do not keep running
				// behind the help screen.
				stopScanTimer();
				Bundle args = new Bundle();
				// Tells the help screen to hide its option for skipping the digital key
				// instructions.
				args.putBoolean("HIDE_SKIP_DIGITAL_KEY_INSTRUCTIONS", true);
				DigitalKeyUnlockHelpFragment digitalKeyUnlockHelpFragment = DigitalKeyUnlockHelpFragment.newInstance();
				mActivity.startFragment(digitalKeyUnlockHelpFragment, "Help", null, args, null);
			}
		});

		helpButtonIcon = helpButton.findViewById(R.id.digital_key_success_help_button_icon);
		color = SingleAppConfig.getInstance().colorForKey("common_button_text");
		helpButtonIcon.setTextColor(color);
		helpButtonIcon.setText(Html.fromHtml("&#xe335;"));

		helpButtonLabel = helpButton.findViewById(R.id.digital_key_success_help_button_label);
		color = SingleAppConfig.getInstance().colorForKey("common_button_text");
		helpButtonLabel.setTextColor(color);
		helpButtonLabel.setText("Help");

		changeKeyButton = view.findViewById(R.id.digital_key_changeKey_button);
		color = SingleAppConfig.getInstance().colorForKey("common_button_background");
		changeKeyButton.setBackgroundColor(color);
		changeKeyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changeKey();
			}
		});

		changeKeyButtonIcon = changeKeyButton.findViewById(R.id.digital_key_changeKey_icon);
		color = SingleAppConfig.getInstance().colorForKey("common_button_text");
		changeKeyButtonIcon.setTextColor(color);
		changeKeyButtonIcon.setText(Html.fromHtml("&#xe2fc;"));

		changeKeyButtonLabel = changeKeyButton.findViewById(R.id.digital_key_changeKey_label);
		color = SingleAppConfig.getInstance().colorForKey("common_button_text");
		changeKeyButtonLabel.setTextColor(color);
		String digitalKeySuccessOpenDifferentDoor = SingleAppConfig.getInstance().getDigitalKeyConfig().getDigitalKeySuccessOpenDifferentDoor();
		changeKeyButtonLabel.setText(digitalKeySuccessOpenDifferentDoor);

		addNewKeyButton = view.findViewById(R.id.digital_key_addNewKey_button);
		color = SingleAppConfig.getInstance().colorForKey("common_button_background");
		addNewKeyButton.setBackgroundColor(color);
		addNewKeyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addNewKey();
			}
		});

		addNewKeyButtonIcon = addNewKeyButton.findViewById(R.id.digital_key_addNewKey_icon);
		color = SingleAppConfig.getInstance().colorForKey("common_button_text");
		addNewKeyButtonIcon.setTextColor(color);
		addNewKeyButtonIcon.setText(Html.fromHtml("&#xfa4c;"));

		addNewKeyButtonLabel = addNewKeyButton.findViewById(R.id.digital_key_addNewKey_label);
		color = SingleAppConfig.getInstance().colorForKey("common_button_text");
		addNewKeyButtonLabel.setTextColor(color);
		addNewKeyButtonLabel.setText(R.string.digital_key_add_new);

		goHomeButton = view.findViewById(R.id.digital_key_gohome_button);
		color = SingleAppConfig.getInstance().colorForKey("common_button_background");
		goHomeButton.setBackgroundColor(color);
		goHomeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goHome();
			}
		});

		goHomeButtonIcon = goHomeButton.findViewById(R.id.digital_key_gohome_icon);
		color = SingleAppConfig.getInstance().colorForKey("common_button_text");
		goHomeButtonIcon.setTextColor(color);
		goHomeButtonIcon.setText(Html.fromHtml("&#xe3be;"));

		goHomeButtonLabel = goHomeButton.findViewById(R.id.digital_key_gohome_label);
		color = SingleAppConfig.getInstance().colorForKey("common_button_text");
		goHomeButtonLabel.setTextColor(color);
		String digitalKeysSuccessGoHome = SingleAppConfig.getInstance().getDigitalKeyConfig().getDigitalKeysSuccessGoHome();
		goHomeButtonLabel.setText(digitalKeysSuccessGoHome);

		digitalKeyScanButton = view.findViewById(R.id.digital_key_scan_button);
		digitalKeyScanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				attemptScan();
			}
		});
		// ofFloat with a single value animates scaleX and scaleY from their current value to 1.5
		// over 2 s and restarts without end. setScanButton starts it and stopScanTimer cancels it.
		objAnim = ObjectAnimator.ofPropertyValuesHolder(digitalKeyScanButton, PropertyValuesHolder.ofFloat("scaleX", 1.5f),
				PropertyValuesHolder.ofFloat("scaleY", 1.5f));
		objAnim.setDuration(2000);
		objAnim.setRepeatCount(ObjectAnimator.INFINITE);
		objAnim.setRepeatMode(ObjectAnimator.RESTART);
		addToWalletLayout = view.findViewById(R.id.add_to_wallet_layout);
		viewInWalletLayout = view.findViewById(R.id.view_in_wallet_layout);
		addToGoogleWalletButton = view.findViewById(R.id.add_to_google_wallet_button);
		viewInGoogleWalletButton = view.findViewById(R.id.view_in_google_wallet_button);

		addToGoogleWalletButton.setOnClickListener(v -> {
			// Opens the key reference data stored by createDigitalKey as a URI with ACTION_VIEW,
			// so whatever app handles that URI saves the pass.
			Uri saveToWalletUri = Uri.parse(reservationLookup.getKeyReferenceData());
			Intent intent = new Intent(Intent.ACTION_VIEW, saveToWalletUri);
			startActivity(intent);
		});

		viewInGoogleWalletButton.setOnClickListener(v -> {
			// Builds the wallet's web URL for an existing pass by appending the key reference
			// saved from the create response.
			String walletUrl = "https://pay.google.com/gp/t/viewcardcentriccard/" + reservationLookup.getKeyReference();
			Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse(walletUrl));
			startActivity(intent2);
		});

		digitalKeyScanIcon = view.findViewById(R.id.digital_key_scan_icon);
		digitalKeyScanLabel = view.findViewById(R.id.digital_key_scan_label);
		lockProviderLogo = view.findViewById(R.id.digital_key_success_provider_logo);
		// Any exception from reading the branding config or loading the image is ignored, leaving
		// the logo unset; showScanContent decides whether it is shown.
		try {
			String lockProviderImage = SingleAppConfig.getInstance().getDigitalKeyConfig().getDigitalKeyBrandingUrl();
			ImageUtils.LoadImageFromUrl(mActivity, lockProviderLogo, lockProviderImage);
		} catch (Exception e) {
		}

		keyLoadingView = view.findViewById(R.id.digital_key_loading_view);
		keyLoadingLabel = view.findViewById(R.id.digital_key_loading_label);
		color = SingleAppConfig.getInstance().colorForKey("body_content");
		keyLoadingLabel.setTextColor(color);

		keyLoadingSubLabel = view.findViewById(R.id.digital_key_loading_subLabel);
		color = SingleAppConfig.getInstance().colorForKey("body_content");
		keyLoadingSubLabel.setTextColor(color);

		keyLoadingImage = view.findViewById(R.id.digital_key_loading_image);
		final String keyLoadingImageUrl = "http://media.app-host.example/sites/app/mobileapp/digital_key_loading.gif";
		ImageUtils.LoadGifFromUrl(mActivity, keyLoadingImage, keyLoadingImageUrl);

		roomNameView = view.findViewById(R.id.digital_key_room_name_view);
		roomNameLabel = roomNameView.findViewById(R.id.digital_key_room_name_label);
		// Prefers the displayed room number when it is non-empty and falls back to the raw room
		// number. For example, an empty displayed number and room "305" give "Room number: 305",
		// and a null lookup leaves only the prefix.
		String roomName = "Room number: "
				+ (reservationLookup != null
						? reservationLookup.getDisplayedRoomNumber() != null
								&& reservationLookup.getDisplayedRoomNumber().length() > 0
										? reservationLookup.getDisplayedRoomNumber() : reservationLookup.getRoomNumber()
						: "");
		roomNameLabel.setText(roomName);
	}

	/**
	 * The service receives the default text and the current door and decides what the scan button
	 * says.
	 */
	private String getAttemptScanButtonLabel(String defaultLabel) {
		return DigitalKeysService.getInstance().getScanButtonLabel(defaultLabel, _selectedDoor);
	}

	private void setSelectedDoorText(String selectedDoorText) {
		// Used when discovery finds exactly one lock, with that lock's label as the text.
		successText.setText("Opening door " + selectedDoorText);
	}

	private boolean refreshDigitalKeyOnResume = false;

	/**
	 * Requests a key from the server and shows the loading view until a result arrives. It passes
	 * the reservation's confirmation number, the stored member reference and the email. In wallet
	 * mode it also passes a wallet linking token, otherwise null. The shared callback then
	 * branches between wallet buttons and scanning.
	 */
	private void createDigitalKey() {
		DigitalKeysAPI digitalKeysAPI = new DigitalKeysAPI(mActivity);
		keyLoadingView.setVisibility(View.VISIBLE);
		HttpCallback callback = new DefaultHttpCallback() {
			@Override
			public void onSuccess(ModelResult result) {
				// A null object or a false key-created flag both fall to the error branch below.
				_digitalKeyCreateResponse = (DigitalKeyCreateResponse) result.getObj();
				if (_digitalKeyCreateResponse != null && _digitalKeyCreateResponse.getKeyCreated()) {
					// Stored on the reservation because the add and view wallet buttons read these
					// values when tapped.
					reservationLookup.setKeyReference(_digitalKeyCreateResponse.getKeyReference());
					reservationLookup.setKeyReferenceData(_digitalKeyCreateResponse.getKeyReferenceData());
					if (_digitalKeyCreateResponse.getRoomNumbersForDevice() != null) {
						// Replaces any earlier list, so a new response fully decides the rooms
						// shown in startScanTimer.
						roomNumbersForDevice = new ArrayList<>(
								Arrays.asList(_digitalKeyCreateResponse.getRoomNumbersForDevice().split(",")));
					}
					// Wallet keys open doors through the wallet, so this branch only closes the
					// loading state and shows the matching wallet button instead of scanning.
					if (SingleAppConfig.getInstance().getDigitalKeyConfig().getUseWalletKey()) {
						Progresser.close();
						keyLoadingView.setVisibility(View.GONE);
						showScanContent();
						if (_digitalKeyCreateResponse.getWalletPassActive()) {
							viewInWalletLayout.setVisibility(View.VISIBLE);
						} else {
							addToWalletLayout.setVisibility(View.VISIBLE);
						}
					} else {
						// Non-wallet keys continue to endpoint registration, which startScanTimer
						// starts after writing the heading.
						startScanTimer();
					}
				} else {
					Progresser.close();
					keyLoadingView.setVisibility(View.GONE);
					// With no response, showAlert receives a null message and shows nothing, so
					// only the loading view disappears.
					showAlert(_digitalKeyCreateResponse != null ? _digitalKeyCreateResponse.getKeyCreationFailureMessage() : null,
							null, false);
				}
			}

			@Override
			public void onFailure(int statusCode, String msg) {
				Progresser.close();
				keyLoadingView.setVisibility(View.GONE);
				showAlert(msg, null, false);
			}
		};

		if (SingleAppConfig.getInstance().getDigitalKeyConfig().getUseWalletKey()) {

			// A linking token cached under DIGITAL_KEY_CONFIG is reused. Only when none is stored
			// does the code ask the wallet client for a new one.
			String data = Utils.getSharePersistent(getActivity(), "DIGITAL_KEY_CONFIG");
			if (!StringUtils.isEmpty(data)) {
				digitalKeysAPI.createDigitalKey(reservationLookup.getConfirmationNumber(),
						Utils.getSharePersistent(mActivity, "MEMBER_REFERENCE"), reservationLookup.getEmail(), data, callback);
			} else {
				TapAndPayClient walletClient = TapAndPay.getClient(mActivity);
				// Request code 1 is passed along with the activity when the wallet is created.
				walletClient.createWallet(mActivity, 1);
				// Requests a linking token for the configured framework code; the result arrives
				// later in the completion listener.
				Task<String> createTask = walletClient
						.getLinkingToken(SingleAppConfig.getInstance().getDigitalKeyConfig().getFrameworkCode());
				createTask.addOnCompleteListener(task -> {
					if (task.isSuccessful()) {
						final String result = task.getResult();
						// Caching the token means the next key request skips the wallet round
						// trip.
						Utils.saveSharePersistent(MainActivity.mainActivityInstance, "DIGITAL_KEY_CONFIG", result);
						digitalKeysAPI.createDigitalKey(reservationLookup.getConfirmationNumber(),
								Utils.getSharePersistent(mActivity, "MEMBER_REFERENCE"), reservationLookup.getEmail(), result,
								callback);
					} else {
						Progresser.close();
						keyLoadingView.setVisibility(View.GONE);
						// The task's exception is appended directly to the message, so the dialog
						// shows its string form after the fixed prefix.
						showAlert("Error creating Google Wallet key" + task.getException(), null, false);
					}
				});
			}
		} else {
			digitalKeysAPI.createDigitalKey(reservationLookup.getConfirmationNumber(),
					Utils.getSharePersistent(mActivity, "MEMBER_REFERENCE"), reservationLookup.getEmail(), null, callback);
		}
	}

	/**
	 * Fakes a key locally: the reservation's room id becomes the only room and the scan limit
	 * drops to 20 seconds. Because _isDemo is set, startScanTimer goes to updateEndpointDemo and
	 * no request is sent.
	 */
	private void createDigitalKeyDemo() {
		_isDemo = true;
		roomNumbersForDevice = new ArrayList<>();
		roomNumbersForDevice.add(Integer.toString(reservationLookup.getRoomId()));
		int devlopmentTimeout = 20;
		scanSecondsLimit = devlopmentTimeout;
		startScanTimer();
	}

	/**
	 * Writes the heading and resets the counter, then registers the endpoint, live or demo. One
	 * room with a non-empty displayed number gives e.g. "Opening door Suite 5"; rooms ["101",
	 * "102"] give "Opening doors 101,102", joined from the raw room list.
	 */
	private void startScanTimer() {
		if (!_initialLoad) {
			// Shown only after the first load, when a tap restarts the process.
			digitalKeyScanLabel.setText("Loading Key...");
		}
		String keysOrKey = roomNumbersForDevice != null && roomNumbersForDevice.size() > 1 ? "Opening doors" : "Opening door";
		// Several doors: list their room numbers
		if (roomNumbersForDevice != null && roomNumbersForDevice.size() == 1 && reservationLookup.getDisplayedRoomNumber() != null
				&& reservationLookup.getDisplayedRoomNumber().length() > 0) {
			successText.setText(keysOrKey + " " + reservationLookup.getDisplayedRoomNumber());
		} else {
			successText.setText(keysOrKey + " " + TextUtils.join(",", roomNumbersForDevice));
		}
		scanSeconds = 0;

		if (!_isDemo) {
			scanUpdateEndpoint();
		} else {
			updateEndpointDemo();
		}
	}

	/**
	 * Returns the scan button to its idle state. It stops scanning, cancels the pulse and both
	 * scan-related handlers, and resets scanSeconds to 0 so attemptScan accepts the next tap. The
	 * first stop after each resume also shows the usage survey.
	 */
	public void stopScanTimer() {
		DigitalKeysService.getInstance().stopScanning();
		objAnim.cancel();
		scanHandler.removeCallbacksAndMessages(null);
		visibilityCheckHandler.removeCallbacksAndMessages(null);
		scanSeconds = 0;
		// Expects the button background to be a StateListDrawable whose first child is a
		// GradientDrawable; that shape is recoloured white for idle, and setScanButton turns it
		// green.
		StateListDrawable sd = (StateListDrawable) digitalKeyScanButton.getBackground();
		GradientDrawable shape = (GradientDrawable) ((DrawableContainer.DrawableContainerState) sd
				.getConstantState()).getChildren()[0];
		shape.setColor(Color.parseColor("#FFFFFF"));
		digitalKeyScanIcon.setText(Html.fromHtml("&#xe011;"));
		digitalKeyScanLabel.setText(getAttemptScanButtonLabel("Touch to Unlock"));
		digitalKeyScanIcon.setTextColor(Color.parseColor("#487D11"));
		digitalKeyScanLabel.setTextColor(Color.parseColor("#487D11"));

		// only want to show the survey once
		if (!surveyShown) {
			surveyShown = true;
			Utils.showSurvey(ScreenUsageComponent.ScreenUsageComponentDigitalKeySuccess, reservationLookup.getConfirmationNumber());
		}
	}

	private boolean surveyShown = false;

	/**
	 * Registers this device's endpoint for the created key and then chooses between lock discovery
	 * and scanning. keysInRange and multipleKeysInRange are cleared first so results from an
	 * earlier run cannot steer this one.
	 */
	private void scanUpdateEndpoint() {
		keysInRange = new ArrayList<>();
		multipleKeysInRange = false;
		DigitalKeysService.getInstance().updateEndpoint(_digitalKeyCreateResponse, new UpdateEndpointCallback() {
			// A revoked key only shows the server's message and goes no further, so no loading
			// state is closed here.
			@Override
			public void handleUpdateEndpointSuccess(KeyRevokeStatus keyRevokeStatus) {
				if (keyRevokeStatus.isRevoked()) {
					showAlert(keyRevokeStatus.getUserMessage(), null, false);
				} else {
					List<DigitalKeysMobileKey> _mobileKeys = DigitalKeysService.getInstance().listMobileKeys(reservationLookup);
					// Discovery runs only when more than one key is listed and the select-door
					// screen is enabled; otherwise completion follows directly.
					if (_mobileKeys != null && _mobileKeys.size() > 1
							&& DigitalKeysService.getInstance().getShowSelectDoorScreen()) {
						// Timeout for discovery: after 10 one-second ticks it stops discovery and
						// reports "No keys found in range" to the failure handler.
						final Runnable keysInRangeRunable = new Runnable() {
							public void run() {
								keysInRangeScanSeconds++;
								if (keysInRangeScanSeconds >= keysInRangeScanSecondsLimit) {
									keysInRangeScanSeconds = 0;
									DigitalKeysService.getInstance().stopDiscoveryOfNearbyLocks();
									Exception noKeysInRange = new Exception("No keys found in range");
									handleMobileKeysTransactionFailed(noKeysInRange);
								} else {
									keysInRangeHandler.postDelayed(this, 1000);
								}
							}
						};
						// Each discovery result cancels the timeout first, so a late tick cannot
						// also report failure.
						DigitalKeysService.getInstance().discoverNearbyLocks(_mobileKeys, new DiscoverNearbyLocksCallback() {
							@Override
							public void discoveryCompleted(List<DigitalKeysMobileKey> keysDiscovered) {
								keysInRangeScanSeconds = 0;
								DigitalKeysService.getInstance().stopDiscoveryOfNearbyLocks();
								keysInRangeHandler.removeCallbacks(keysInRangeRunable);
								keysInRange = keysDiscovered;
								if (keysInRange != null && keysInRange.size() > 0) {
									// Several locks in range leave _selectedDoor unchanged and set
									// the flag that later sends the user to the select-door
									// screen.
									if (keysInRange.size() > 1) {
										multipleKeysInRange = true;
										handleMobileKeysTransactionCompleted();
									} else if (keysInRange.size() == 1) {
										_selectedDoor = keysInRange.get(0);
										setSelectedDoorText(_selectedDoor.getLabel());
										// The chosen lock's external id is saved, so the choice
										// persists beyond this screen.
										Utils.saveDigitalKeySelectedDoor(mActivity, _selectedDoor.getExternalId());
										handleMobileKeysTransactionCompleted();
									}
								} else {
									// An empty or null result is handled like a timeout.
									Exception noKeysInRange = new Exception("No keys found in range");
									handleMobileKeysTransactionFailed(noKeysInRange);
								}
							}
						});
						// Posted after discovery starts so the 10-second limit counts from its
						// start.
						keysInRangeHandler.postDelayed(keysInRangeRunable, 1000);
					} else {
						// A single key is chosen automatically. With several keys and the
						// select-door screen off, _selectedDoor keeps its earlier value, which may
						// be null.
						if (_mobileKeys != null && _mobileKeys.size() == 1) {
							_selectedDoor = _mobileKeys.get(0);
						}
						handleMobileKeysTransactionCompleted();
					}
				}
			}

			// Ends the loading state and either waits for door selection or starts scanning. Keys
			// are listed again into the shared mobileKeys, which attemptScan and showScanContent
			// read later.
			@Override
			public void handleMobileKeysTransactionCompleted() {
				Progresser.close();
				keyLoadingView.setVisibility(View.GONE);
				List<DigitalKeysMobileKey> _mobileKeys = DigitalKeysService.getInstance().listMobileKeys(reservationLookup);
				mobileKeys = _mobileKeys;
				if (DigitalKeysService.getInstance().isEndpointSetup() && _mobileKeys != null && _mobileKeys.size() > 0) {
					// On first load with several locks in range, scanning does not start. The
					// button is reset to idle and shown, and its next tap opens the select-door
					// screen through attemptScan.
					if (_mobileKeys.size() > 1 && multipleKeysInRange && _initialLoad
							&& DigitalKeysService.getInstance().getShowSelectDoorScreen()) {
						_initialLoad = false;
						stopScanTimer();
						showScanContent();
					} else {
						showScanContent();
						setScanLabel();
						setScanButton();
						DigitalKeysService.getInstance().startScanning(_selectedDoor, new DigitalKeysScanningCallback() {

							@Override
							public void handleScanningCompleted(StartScanningStatus startScanningStatus) {
								// Pushing the counter to the limit or past it makes the ticking
								// runnable call stopScanTimer on its next tick, and it lets
								// attemptScan accept a new tap right away.
								scanSeconds += scanSecondsLimit;

								// Results without a message end silently; the timer still stops on
								// its next tick.
								if (!startScanningStatus.isShowMessage()) {
									return;
								}

								if (startScanningStatus.isForceRestartKeyProcess()) {
									forceKeyProcessRestart(startScanningStatus);
									return;
								}

								// Rescan works at once because scanSeconds is already at the limit
								// or past it, which attemptScan treats as finished.
								new AlertDialog.Builder(mActivity, android.R.style.Theme_Material_Dialog_Alert)
										.setTitle("Digital Key Creation Error")
										.setMessage(Html.fromHtml(startScanningStatus.getUserMessage()))
										.setPositiveButton("Rescan", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												attemptScan();
												dialog.dismiss();
											}
										}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												dialog.cancel();
											}
										}).setIcon(android.R.drawable.ic_dialog_alert).show();
							}
						});
						// Started after startScanning so the timeout and visibility check cover
						// the scan now running.
						setScanHandler();
					}
				} else if (_mobileKeys == null || _mobileKeys.size() == 0) {
					// Uses the configured no-keys message when it is non-empty, else a fixed
					// fallback.
					String message;
					if (SingleAppConfig.getInstance().getDigitalKeyConfig().getNoKeysExistErrorMessage() != null
							&& SingleAppConfig.getInstance().getDigitalKeyConfig().getNoKeysExistErrorMessage().length() > 0) {
						message = SingleAppConfig.getInstance().getDigitalKeyConfig().getNoKeysExistErrorMessage();
					} else {
						message = "Start Scan Timer Error: No keys exist, please go to the front desk for help.";
					}
					String title;
					if (SingleAppConfig.getInstance().getDigitalKeyConfig().getNoKeysExistErrorMessageTitle() != null
							&& SingleAppConfig.getInstance().getDigitalKeyConfig().getNoKeysExistErrorMessageTitle().length() > 0) {
						title = SingleAppConfig.getInstance().getDigitalKeyConfig().getNoKeysExistErrorMessageTitle();
					} else {
						// An empty title makes showAlert substitute its default title.
						title = "";
					}
					// force=true adds a Try Again button that re-runs key creation.
					showAlert(message, title, true);
				} else {
					// Reached when keys exist but the service reports no endpoint set up.
					showAlert("Start Scan Timer Error: No endpoint setup for this device", null, false);
				}
			}

			@Override
			public void handleMobileKeysTransactionFailed(Exception ex) {
			}
		});
	}

	/**
	 * Hides every action and the room label but leaves successText and the loading view alone;
	 * onResume calls it before re-requesting a wallet key.
	 */
	private void hideScanContent() {
		successInstructionsText.setVisibility(View.GONE);
		digitalKeyScanButton.setVisibility(View.GONE);
		addNewKeyButton.setVisibility(View.GONE);
		changeKeyButton.setVisibility(View.GONE);
		helpButton.setVisibility(View.GONE);
		goHomeButton.setVisibility(View.GONE);
		lockProviderLogo.setVisibility(View.GONE);
		roomNameView.setVisibility(View.GONE);
		addToWalletLayout.setVisibility(View.GONE);
		viewInWalletLayout.setVisibility(View.GONE);
	}

	/**
	 * Shows the actions that apply. The scan button and instructions appear only for non-wallet
	 * keys. Add Key appears only for a key admin with sharing enabled, Go Home only when its label
	 * is configured, and the logo only when branding is on.
	 */
	private void showScanContent() {
		if (!SingleAppConfig.getInstance().getDigitalKeyConfig().getUseWalletKey()) {
			if (mobileKeys != null && mobileKeys.size() > 1 && multipleKeysInRange
					&& DigitalKeysService.getInstance().getShowSelectDoorScreen()) {
				// INVISIBLE rather than GONE keeps the heading's space while the user still has to
				// pick a door.
				successText.setVisibility(View.INVISIBLE);
			} else {
				successText.setVisibility(View.VISIBLE);
			}
			successInstructionsText.setVisibility(View.VISIBLE);
			digitalKeyScanButton.setVisibility(View.VISIBLE);
		}

		if (reservationLookup.getIsDigitalKeyAdmin() && SingleAppConfig.getInstance().getDigitalKeyConfig().getEnableKeySharing()) {
			addNewKeyButton.setVisibility(View.VISIBLE);
		}
		changeKeyButton.setVisibility(View.VISIBLE);
		helpButton.setVisibility(View.VISIBLE);
		if (!StringUtils
				.isEmpty(SingleAppConfig.getInstance().getDigitalKeyConfig().getDigitalKeysSuccessGoHome())) {
			goHomeButton.setVisibility(View.VISIBLE);
		}
		if (SingleAppConfig.getInstance().getDigitalKeyConfig().getShowDigitalKeyBranding()) {
			lockProviderLogo.setVisibility(View.VISIBLE);
		}
		roomNameView.setVisibility(View.VISIBLE);

	}

	/**
	 * Active look: white icon and text, paired with the green background from setScanButton.
	 */
	private void setScanLabel() {
		digitalKeyScanIcon.setTextColor(Color.parseColor("#ffffff"));
		digitalKeyScanLabel.setTextColor(Color.parseColor("#ffffff"));
		digitalKeyScanIcon.setText(Html.fromHtml("&#xfc64;"));
		digitalKeyScanLabel.setText(getAttemptScanButtonLabel("Unlocking"));
	}

	/**
	 * Starts two checks for a running scan. One ticks once a second until scanSecondsLimit, e.g.
	 * 60 ticks for a live key or 20 for a demo, then stops the scan. The other runs once, 300 ms
	 * later, and stops the scan if the view is missing or hidden or the screen is not interactive.
	 */
	private void setScanHandler() {
		scanHandler.postDelayed(new Runnable() {
			public void run() {
				scanSeconds++;
				if (scanSeconds >= scanSecondsLimit) {
					stopScanTimer();
				} else {
					// Re-posts itself only while under the limit; any stopScanTimer call clears
					// the pending tick.
					scanHandler.postDelayed(this, 1000);
				}
			}
		}, 1000);

		final PowerManager powerManager = (PowerManager) mActivity.getSystemService(Context.POWER_SERVICE);

		visibilityCheckHandler.postDelayed(new Runnable() {
			public void run() {
				boolean isActivityVisible = true;
				boolean isScreenOn = powerManager.isInteractive();
				if (getView() == null || !getView().isShown() || !isScreenOn) {
					isActivityVisible = false;
				}
				if (!isActivityVisible) {
					stopScanTimer();
				}
			}
		}, 300);
	}

	private void updateEndpointDemo() {
		if (roomNumbersForDevice != null && roomNumbersForDevice.size() > 0) {
			_selectedDoor = new DigitalKeysMobileKey();
			_selectedDoor.setLabel(roomNumbersForDevice.get(0));
		}
		Progresser.close();
		keyLoadingView.setVisibility(View.GONE);
		showScanContent();
		if (_initialLoad) {
			_initialLoad = false;
			stopScanTimer();
		} else {
			setScanLabel();
			setScanButton();
			setScanHandler();
		}
	}

	/**
	 * Colours the first state's shape green and starts the pulse; stopScanTimer reverses both.
	 */
	private void setScanButton() {
		StateListDrawable sd = (StateListDrawable) digitalKeyScanButton.getBackground();
		final GradientDrawable shape = (GradientDrawable) ((DrawableContainer.DrawableContainerState) sd
				.getConstantState()).getChildren()[0];
		shape.setColor(Color.parseColor("#487D11"));
		objAnim.start();
	}

	/**
	 * Taps while a scan is counting are ignored. For example, scanSeconds 12 of 60 does nothing,
	 * while 0 or 60 starts a scan or opens door selection.
	 */
	private void attemptScan() {
		if (scanSeconds == 0 || scanSeconds >= scanSecondsLimit) { // or used up by a result posted after stopScanTimer (Onity's discoveryEnded)
			// Several keys with several locks in range and the select-door screen enabled open the
			// select-door screen with the create response instead of scanning.
			if (mobileKeys != null && mobileKeys.size() > 1 && multipleKeysInRange
					&& DigitalKeysService.getInstance().getShowSelectDoorScreen()) {
				mActivity.startFragment(DigitalKeySelectDoorFragment.newInstance(_digitalKeyCreateResponse), "Select door", null,
						null, null);
			} else {
				startScanTimer();
			}
		}
	}

	/**
	 * Forgets the current reservation by saving a blank lookup, also into the multi-property store
	 * keyed by the saved property name when the app is multi-property. It then navigates to the
	 * digital key entry route.
	 */
	private void changeKey() {
		ReservationLookupData blankLookup = new ReservationLookupData();

		Utils.saveReservationLookup(mActivity, blankLookup);
		String isMultiApp = Utils.getProperties().getProperty("IsMultiPropertyMobileApp");
		// Lower-casing first means "TRUE" or "True" also count as multi-property.
		if (isMultiApp.toLowerCase().equals("true")) {
			String propertyId = Utils.getSharePersistent(getActivity(), "PROPERTY_NAME");
			Utils.saveMultiAppReservationLookup(MainActivity.mainActivityInstance, propertyId, blankLookup);
		}
		MenuItem mi = new MenuItem();
		mi.setLinkTarget("/digitalKey");
		mActivity.navigate(mi);
	}

	private void addNewKey() {
		DigitalKeyAddFragment digitalKeyAddFragment = DigitalKeyAddFragment.newInstance();
		mActivity.startFragment(digitalKeyAddFragment, "Add Key", null, null, null);
	}

	/**
	 * A null message shows no dialog at all. A null or empty title gets the default error title.
	 * Home Page always navigates home, and force adds Try Again, which repeats creation live or
	 * demo according to the reservation.
	 */
	private void showAlert(String message, String title, boolean force) {
		if (message == null) {
			return;
		}
		if (title == null || !(title.length() > 0)) {
			title = "Digital Key Creation Error";
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, android.R.style.Theme_Material_Dialog_Alert);
		builder.setTitle(title).setMessage(Html.fromHtml(message)).setPositiveButton("Home Page",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						goHome();
					}
				});

		if (force) {
			builder.setNeutralButton("Try Again", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (reservationLookup.getDigitalKeyLiveCall()) {
						createDigitalKey();
					} else {
						createDigitalKeyDemo();
					}
					return;
				}
			});
		}

		builder.setIcon(android.R.drawable.ic_dialog_alert).show();
	}

	private void goHome() {
		MenuItem mi = new MenuItem();
		mi.setLinkTarget("/home-single");
		mActivity.navigate(mi);
	}

	/**
	 * Shows a non-cancelable Access Denied dialog whose only button goes home. It first asks the
	 * server to delete this device, identified by the stored DEVICE_TOKEN, from the reservation.
	 */
	private void forceKeyProcessRestart(StartScanningStatus startScanningStatus) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, android.R.style.Theme_Material_Dialog_Alert);
		builder.setTitle("Access Denied").setMessage(Html.fromHtml(startScanningStatus.getUserMessage()))
				.setPositiveButton("HOME", (dialog, which) -> {
					goHome();
					dialog.dismiss();
				}).setIcon(android.R.drawable.ic_dialog_alert).setCancelable(false);

		DigitalKeysAPI ext = new DigitalKeysAPI(mActivity);
		final DefaultHttpCallback callback = new DefaultHttpCallback() {

			@Override
			public void onSuccess(ModelResult data) {
				super.onSuccess(data);
				// The dialog is shown after both success and failure, so the user always ends at
				// the home button.
				builder.show();
			}

			@Override
			public void onFailure(int statusCode, String msg) {
				super.onFailure(statusCode, msg);
				builder.show();
			}
		};
		String deviceToken = Utils.getSharePersistent(mActivity, "DEVICE_TOKEN");
		ext.deleteDeviceForReservation(reservationLookup.getConfirmationNumber(), deviceToken, callback);
	}
}
