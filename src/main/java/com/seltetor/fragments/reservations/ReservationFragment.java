/*
 * Lets a guest find a hotel reservation by last name and confirmation number, or by a digital-key
 * access code, and then opens the screen chosen by the target argument. onCreate stores that
 * target. onCreateView builds and styles the views through findViews, then getExistingLookup may
 * fill the fields from a saved lookup and press Continue itself, which leads to reservationDetail.
 * reservationDetail sends the lookup request; on success its callback saves the lookup locally and
 * on the server, then branches on target and reservation status. A previous-lookups overlay
 * fetches the server list once and fills the fields from the tapped row, and every request shares
 * the Progresser dialog, which the callbacks close.
 */
package com.seltetor.fragments.reservations;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.seltetor.R;
import com.seltetor.adapters.multi.PreviousReservationLookupsAdapter;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.ReservationBaseFragment;
import com.seltetor.fragments.book.CustomPageLinkFragment;
import com.seltetor.fragments.concierge.ConciergeFragment;
import com.seltetor.fragments.concierge.ItineraryConciergeFragment;
import com.seltetor.fragments.concierge.TracNCareFragment;
import com.seltetor.fragments.digitalKey.DigitalKeyDisclaimerFragment;
import com.seltetor.fragments.digitalKey.DigitalKeySuccessFragment;
import com.seltetor.fragments.digitalKey.DigitalKeyUnlockHelpFragment;
import com.seltetor.models.DigitalKeys.DigitalKeyConfirmAccessCodeResponse;
import com.seltetor.models.GetReservationLookupsResult;
import com.seltetor.models.MenuItem;
import com.seltetor.models.Reservation;
import com.seltetor.models.ReservationDetail;
import com.seltetor.models.ReservationLookupData;
import com.seltetor.models.ScreenConfig;
import com.seltetor.models.UserMessage;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.DigitalKeysAPI;
import com.seltetor.sdk.ModelResult;
import com.seltetor.sdk.ReservationsAPI;
import com.seltetor.utils.SharePersistent;
import com.seltetor.utils.StringUtils;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.GDTextView;
import com.seltetor.widgets.dialogs.Progresser;
import com.seltetor.widgets.dialogs.Prompt;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * Fragment for the reservation lookup form; it is also the click listener for the buttons that
 * findViews registers with it.
 */
public class ReservationFragment extends ReservationBaseFragment implements OnClickListener
{
	/**
	 * Screen name that getScreenName returns.
	 */
	public static final String Tag = "Reservations";

	/**
	 * Keys for reservation lookup fields; getExistingLookup reads the last-name and
	 * confirmation-number keys from the activity's private preferences to fill the form.
	 */
	public static final String RESERVATION_LAST_NAME = "lastName";
	public static final String RESERVATION_CONFIRMATION_NUMBER = "confirmationNumber";
	public static final String RESERVATION_FIRST_NAME = "firstName";
	public static final String RESERVATION_EMAIL = "email";
	public static final String RESERVATION_PHONE = "phone";
	public static final String RESERVATION_ROOM_ID = "roomId";
	public static final String RESERVATION_ROOM_NUMBER = "roomNumber";
	public static final String RESERVATION_DOOR_LOCK_NUMBER = "doorLockNumber";
	public static final String RESERVATION_DEPARTURE_DATE = "departureDate";
	public static final String RESERVATION_ARRIVAL_DATE = "arrivalDate";
	public static final String RESERVATION_IS_DIGITAL_KEY_ADMIN = "isDigitalKeyAdmin";
	public static final String RESERVATION_DIGITAL_KEY_VALIDATION_TYPE = "digitalKeyValidationType";
	public static final String RESERVATION_DIGITAL_KEY_LIVE_CALL = "digitalKeyLiveCall";
	public static final String RESERVATION_DISPLAYED_ROOM_NUMBER = "displayedRoomNumber";
	/**
	 * Argument key for a custom label on the change-reservation button; this class does not read
	 * it.
	 */
	public static final String CHANGE_RESERVATION_BUTTON_LABEL = "changeButtonLabel";

	/**
	 * Argument key whose value, one of the TARGET_ strings below, onCreate copies into target.
	 * After a successful lookup, reservationDetail compares target with these strings to pick the
	 * next screen; a null target or reservationDetails opens the detail screen.
	 */
	public static final String RESERVATION_TARGET_PARAMETER = "reservationTargetParameter";
	public static final String TARGET_CONCIERGE = "concierge";
	public static final String TARGET_RESERVATION_DETAILS = "reservationDetails";
	public static final String TARGET_TRACKNCARE = "trackNCare";
	public static final String TARGET_BOOK_SERVICES = "book-services";
	public static final String TARGET_WELCOME_PACKET = "welcomePacket";
	public static final String TARGET_EXPRESS_CHECK_IN = "expressCheckIn";
	public static final String TARGET_ITINERARY_CONCIERGE = "itineraryConcierge";
	public static final String TARGET_DIGITAL_KEY = "digitalKey";

	private EditText lastName;
	private EditText confirmNumber;
	private Button continueButton;
	private Button signUp;
	private GDTextView signUpLogo;
	private View signUpDivider;
	private Button login;
	private Button noReservationLink;
	private GDTextView accessReservation;
	private TextView reservationDetailLabel;
	private TextView loginUsernameView;
	private TextView loginUserNameCode;
	private TextView loginPasswordCode;
	private TextView digitalKeyOr;
	private TextView digitalKeyCodeInstructions;
	private EditText digitalKeyCode;
	private Button digitalKeyLoadCodeBtn;
	private TextView previousLookupsLink;
	private TextView previousLookupsHeaderLabel;
	private TextView previousLookupsClose;
	private LinearLayout previousLookupsHolder;
	private LinearLayout previousLookupsTable;
	private LinearLayout previousLookupsHeader;
	private ListView previousLookupsList;

	/**
	 * Cache of the server's previous lookups. getPreviousLookups fetches again only while this
	 * list is null or empty, and the list's item-click handler indexes into it by row position, so
	 * it must stay the same list the adapter was built from.
	 */
	private List<Reservation> mReservationLookups = new ArrayList<>();
	/**
	 * Rebuilt each time showPreviousLookups runs, over the current contents of
	 * mReservationLookups.
	 */
	private PreviousReservationLookupsAdapter mPreviousReservationLookupsAdapter;

	/**
	 * Destination chosen by the fragment arguments; null when no arguments or no target key were
	 * given.
	 */
	private String target;
	private MainActivity mainActivity;
	/**
	 * Activity's root layout, passed to Utils.applyScreenSettings to apply this screen's settings.
	 */
	private RelativeLayout mainLayout;

	/**
	 * True only for the submit that getExistingLookup starts; reservationDetail reads it and
	 * resets it, so a later manual tap counts as typed input.
	 */
	private boolean isAutoSubmit = false;

	/**
	 * Set in onCreateView before findViews runs, because findViews reads its transparent-tiles
	 * flag.
	 */
	private ScreenConfig screenConfig;

	/**
	 * Set in onCreate and cleared in the first onCreateView. A fragment whose view is rebuilt, for
	 * example when it comes back from the back stack, gets onCreateView again without onCreate, so
	 * the saved lookup is loaded and auto-submitted only once per fragment instance.
	 */
	private boolean loadExistingReservation;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Arguments are optional; without them target stays null and a successful lookup opens the
		// reservation detail screen.
		if (this.getArguments() != null)
			target = this.getArguments().getString(RESERVATION_TARGET_PARAMETER);
		loadExistingReservation = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		// The host activity must be MainActivity; the cast throws ClassCastException otherwise,
		// and mainActivity is needed by most of the methods below.
		this.mainActivity = (MainActivity) getActivity();
		this.mainLayout = mainActivity.getMainLayout();
		// Must run before findViews, which reads screenConfig.getHasTransparentTiles().
		screenConfig = Utils.applyScreenSettings((MainActivity) getActivity(), mainLayout, "ReservationFragment");
		String sBarTitle = SingleAppConfig.getInstance().getHotelName();
		mainActivity.setTitleBar(true, true, sBarTitle, "", "ReservationFragment", null);
		// Inflated with a null parent, so the layout's root layout parameters are not resolved
		// against a container.
		View view = inflater.inflate(R.layout.f_reservation, null);

		// The form fields and continueButton must exist before getExistingLookup, which writes
		// into them and may call performClick.
		findViews(view);

		// Clearing the flag before the call keeps a rebuilt view from running the lookup and
		// auto-submit a second time.
		if (loadExistingReservation)
		{
			loadExistingReservation = false;
			this.getExistingLookup();
		}



		// Tapping any empty part of the form closes the soft keyboard.
		view.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Utils.hideSoftInput(getActivity());
			}
		});

		// The member links section appears only when member features are on. The registration link
		// is hidden when the MEMBER_DISPLAY_REGISTRATION preference is false, and a logged-in
		// member also loses the sign-up and login entries.
		if (SingleAppConfig.getInstance().getUseMemberFeatures())
		{
			view.findViewById(R.id.reservation_member_links_section).setVisibility(View.VISIBLE);

				if (!Utils.getSharePersistentBoolean(getActivity(), "MEMBER_DISPLAY_REGISTRATION"))
				{
					signUp.setVisibility(View.GONE);
					signUpLogo.setVisibility(View.GONE);
					signUpDivider.setVisibility(View.GONE);
				}

				if (Utils.isMemberLogin(mainActivity))
				{
					signUpLogo.setVisibility(View.GONE);
					signUp.setVisibility(View.GONE);
					signUpDivider.setVisibility(View.GONE);
					loginUsernameView.setVisibility(View.GONE);
					login.setVisibility(View.GONE);
				}

		}

		// The "no reservation" link is shown only for the concierge target and only when a link
		// address is stored. Part of its text is then coloured as a link.
		String noConciergeLink = Utils.getSharePersistent(getActivity(), "CONCIERGE_NO_RESERVATION_LINK");
		noReservationLink.setVisibility(View.GONE);
		if (target != null && target.equals(TARGET_CONCIERGE) && !noConciergeLink.isEmpty())
		{
			noReservationLink.setVisibility(View.VISIBLE);

			Spannable wordtoSpan = new SpannableString(getString(R.string.access_reservation_tap_here));
			// Start and length of the coloured part come from string resources, so each
			// translation can mark its own words. For example, start 4 and length 8 colour
			// characters 4 to 11, since the span end is 4 + 8 = 12 and is exclusive.
			int beginIndex = Integer.parseInt(getString(R.string.access_reservation_tap_here_start));
			int endOffset = Integer.parseInt(getString(R.string.access_reservation_tap_here_length));

			wordtoSpan.setSpan(new ForegroundColorSpan(SingleAppConfig.getInstance().colorForKey("body_links")), beginIndex, beginIndex + endOffset,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			noReservationLink.setText(wordtoSpan, TextView.BufferType.SPANNABLE);
		}

		// The access-code entry is shown only for the digitalKey target when a digital key config
		// exists and key sharing is enabled in it.
		LinearLayout digitalKeyHolder = (LinearLayout) view.findViewById(R.id.digitalKeyHolder);
		digitalKeyHolder.setVisibility(View.GONE);
		if (target != null && target.equals(TARGET_DIGITAL_KEY) && SingleAppConfig.getInstance().getDigitalKeyConfig() != null
				&& SingleAppConfig.getInstance().getDigitalKeyConfig().getEnableKeySharing())
		{
			digitalKeyHolder.setVisibility(View.VISIBLE);
		}

		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Looks up every view in the inflated layout, colours it from the app's colour keys, and
	 * registers the click handlers. It must run before any other method that touches these fields.
	 */
	private void findViews(View view)
	{
		this.lastName = (EditText) view.findViewById(R.id.last_name);
		// The edit text backgrounds must be GradientDrawable shapes, or these casts throw; each
		// gets a 5-pixel border in the secondary button colour.
		GradientDrawable drawable1 = (GradientDrawable) this.lastName.getBackground();
		drawable1.setStroke(5, SingleAppConfig.getInstance().colorForKey("secondary_button_background"));

		this.confirmNumber = (EditText) view.findViewById(R.id.confirmation_number);
		GradientDrawable drawable2 = (GradientDrawable) this.confirmNumber.getBackground();
		drawable2.setStroke(5, SingleAppConfig.getInstance().colorForKey("secondary_button_background"));

		// When alphanumeric confirmation numbers are allowed, the field switches to a plain text
		// keyboard instead of the layout's own input type.
		if (SingleAppConfig.getInstance().getUseAlphanumericConfirmationNumber())
			confirmNumber.setInputType(InputType.TYPE_CLASS_TEXT);

		this.continueButton = (Button) view.findViewById(R.id.continue_button);
		this.continueButton.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
		this.continueButton.setOnClickListener(this);

		this.signUp = (Button) view.findViewById(R.id.sign_up);
		this.signUp.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
		this.signUp.setOnClickListener(this);
		this.signUpLogo = (GDTextView) view.findViewById(R.id.sign_up_logo);
		this.signUpLogo.setTextColor(SingleAppConfig.getInstance().colorForKey("body_links"));

		this.signUpDivider = (View) view.findViewById(R.id.sign_up_divider);
		this.signUpDivider.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_block_background"));

		this.login = (Button) view.findViewById(R.id.login_button);
		this.login.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
		this.login.setOnClickListener(this);

		this.noReservationLink = (Button) view.findViewById(R.id.no_reservation_link);
		this.noReservationLink.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
		this.noReservationLink.setOnClickListener(this);


		this.accessReservation = (GDTextView) view.findViewById(R.id.access_reservation);
		this.accessReservation.setTextColor(SingleAppConfig.getInstance().colorForKey("body_heading"));

		this.reservationDetailLabel = (TextView) view.findViewById(R.id.reservation_detail_label);
		this.reservationDetailLabel.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));

		// A non-empty configured access text replaces the default instructions string; null or
		// empty falls back to the resource.
		if (SingleAppConfig.getInstance().getAccessReservationText() != null && SingleAppConfig.getInstance().getAccessReservationText().length() > 0)
		{
			this.reservationDetailLabel.setText(SingleAppConfig.getInstance().getAccessReservationText());
		}
		else
		{
			this.reservationDetailLabel.setText(R.string.reservations_content);
		}

		this.loginUsernameView = (TextView) view.findViewById(R.id.login_username_view);
		this.loginUsernameView.setTextColor(SingleAppConfig.getInstance().colorForKey("body_links"));

		this.loginUserNameCode = (TextView) view.findViewById(R.id.login_user_name_code_view);
		this.loginUserNameCode.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("secondary_button_background"));
		this.loginUserNameCode.setTextColor(SingleAppConfig.getInstance().colorForKey("secondary_button_text"));

		this.loginPasswordCode = (TextView) view.findViewById(R.id.login_password_code_view);
		this.loginPasswordCode.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("secondary_button_background"));
		this.loginPasswordCode.setTextColor(SingleAppConfig.getInstance().colorForKey("secondary_button_text"));

		this.digitalKeyOr = (TextView) view.findViewById(R.id.digital_key_or_text);
		this.digitalKeyOr.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));

		this.digitalKeyCodeInstructions = (TextView) view.findViewById(R.id.digital_key_code_description_text);
		this.digitalKeyCodeInstructions.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));

		this.digitalKeyCode = (EditText) view.findViewById(R.id.digital_key_code);
		this.digitalKeyCode.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
		GradientDrawable drawable3 = (GradientDrawable) this.digitalKeyCode.getBackground();
		drawable3.setStroke(5, SingleAppConfig.getInstance().colorForKey("secondary_button_background"));

		this.digitalKeyLoadCodeBtn = (Button) view.findViewById(R.id.digital_key_load_code);
		this.digitalKeyLoadCodeBtn.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
		this.digitalKeyLoadCodeBtn.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
		this.digitalKeyLoadCodeBtn.setOnClickListener(this);

		this.previousLookupsLink = (TextView) view.findViewById(R.id.previous_lookups_link);
		this.previousLookupsLink.setTextColor(SingleAppConfig.getInstance().colorForKey("body_links"));
		this.previousLookupsLink.setPaintFlags(previousLookupsLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		// Opens the previous-lookups overlay, fetching the list from the server the first time.
		this.previousLookupsLink.setOnClickListener(view1 -> getPreviousLookups());

		this.previousLookupsHolder = (LinearLayout) view.findViewById(R.id.previous_lookups_holder);
		// Alpha 128 of 255 makes the overlay background about half transparent, so the form stays
		// dimly visible behind it.
		this.previousLookupsHolder.getBackground().setAlpha(128);
		// Consume taps so they don't reach the views underneath the overlay
		this.previousLookupsHolder.setOnClickListener(view1 -> {
		});
		this.previousLookupsTable = (LinearLayout) view.findViewById(R.id.previous_lookups_table);
		// Fully transparent, so only the header and the list inside the table are painted.
		this.previousLookupsTable.setBackgroundColor(0x00000000);
		this.previousLookupsHeader = (LinearLayout) view.findViewById(R.id.previous_lookups_header);
		this.previousLookupsHeader.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("title_bar_background"));
		this.previousLookupsHeaderLabel = (TextView) view.findViewById(R.id.previous_lookups_header_label);
		this.previousLookupsHeaderLabel.setTextColor(SingleAppConfig.getInstance().colorForKey("title_bar_text"));
		this.previousLookupsClose = (TextView) view.findViewById(R.id.previous_lookups_close);
		this.previousLookupsClose.setTextColor(SingleAppConfig.getInstance().colorForKey("title_bar_text"));
		this.previousLookupsClose.setOnClickListener(view1 -> closePreviousLookups());
		this.previousLookupsList = (ListView) view.findViewById(R.id.previous_lookups_list);
		this.previousLookupsList.setBackgroundColor(Color.parseColor("#DBDBDB"));

		// Row position i matches mReservationLookups because the adapter was built from that same
		// list. The chosen reservation fills both fields but does not submit; the user still taps
		// Continue.
		previousLookupsList.setOnItemClickListener((adapterView, view1, i, l) -> {
			Reservation reservation = mReservationLookups.get(i);
			confirmNumber.setText(reservation.getConfirmationNumber());
			lastName.setText(reservation.getLastName());
			closePreviousLookups();
		});

		// With transparent tiles, both action buttons use the activity's tile opacity for their
		// backgrounds.
		if (screenConfig.getHasTransparentTiles())
		{
			int buttonAlpha = mainActivity.getTransparentTilesOpacity();
			continueButton.getBackground().setAlpha(buttonAlpha);
			digitalKeyLoadCodeBtn.getBackground().setAlpha(buttonAlpha);
		}
	}

	/**
	 * Handles the buttons registered in findViews, choosing the action by view id; any other id
	 * does nothing.
	 */
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.sign_up:
			{
				((MainActivity) getActivity()).startFragment(new CustomPageLinkFragment(2), "Custom-From Link", null, null, null);
				break;
			}
			case R.id.login_button:
			{
				// The login redirect goes to /home-single and keeps the current item's
				// preventClose setting; it is false when no item is set.
				MenuItem menuItem = new MenuItem();
				menuItem.setLinkTarget("/home-single");
				menuItem.setPreventClose(getItem() != null && getItem().getPreventClose());
				Utils.redirectToLogin((MainActivity) getActivity(), menuItem);
				break;
			}
			case R.id.continue_button:
			{
				reservationDetail();
				break;
			}
			case R.id.digital_key_load_code:
			{
				digitalKeySave();
				break;
			}
			case R.id.no_reservation_link:
			{
				((MainActivity) getActivity()).startFragment(new CustomPageLinkFragment(11, Utils.getSharePersistent(getActivity(), "CONCIERGE_NO_RESERVATION_LINK")),
						"Custom-From Link", null, null, null);
				break;
			}
			default:
			{
				break;
			}
		}
	}

	/**
	 * Checks the typed access code with the digital keys API. On a valid code it builds and saves
	 * a lookup from the returned reservation and opens the success screen.
	 */
	public void digitalKeySave()
	{
		// When the activity's digital key checks fail, nothing is sent and no progress dialog is
		// shown.
		if (!mainActivity.checkDigitalKeyConstraints())
			return;

		String accessCode = this.digitalKeyCode.getText().toString();

		SharePersistent sharePersistent = SharePersistent.getInstance();
		DigitalKeysAPI digitalKeysAPI = new DigitalKeysAPI(mainActivity);

		// Shown before the request; both callback paths close it.
		Progresser.show(this.getActivity(), getString(R.string.prompt_getting_data));
		DefaultHttpCallback callback = new DefaultHttpCallback()
		{
			@Override
			public void onSuccess(ModelResult obj)
			{
				DigitalKeyConfirmAccessCodeResponse responce = (DigitalKeyConfirmAccessCodeResponse) obj.getObj();
				Progresser.close();

				// A code that is not valid still returns success from the API. The server's
				// message is then shown as HTML in an alert whose OK button only dismisses it.
				if (responce.getIsValidCode())
				{
					ReservationDetail detail = responce.getReservation();
					ReservationLookupData lookup = new ReservationLookupData();
					lookup.setFirstName(detail.getFirstName());
					lookup.setLastName(detail.getLastName());
					lookup.setConfirmationNumber(detail.getConfirmationNumber());
					lookup.setDepartureDate(detail.getDeparture());
					lookup.setArrivalDate(detail.getArrival());
					lookup.setEmail(detail.getEmail());
					lookup.setPhone(detail.getPhone());
					lookup.setRoomId(detail.getRoomId());
					lookup.setRoomNumber(detail.getRoomNumber());
					// Access through a shared code never grants digital-key admin, whatever the
					// reservation says.
					lookup.setIsDigitalKeyAdmin(false);
					lookup.setDigitalKeyLiveCall(detail.getDigitalKeyLiveCall());
					lookup.setDisplayedRoomNumber(detail.getDisplayedRoomNumber());
					// Saved before navigating, so the next screens can read the reservation from
					// the stored lookup.
					saveLookup(lookup);

					((MainActivity) getActivity()).startFragment(DigitalKeySuccessFragment.newInstance(true), "Success", null, null, null);
				}
				else
				{
					new AlertDialog.Builder(mainActivity, android.R.style.Theme_Material_Dialog_Alert).setTitle("Validation Alert")
							.setMessage(Html.fromHtml(responce.getMessage())).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface arg0, int arg1)
						{

						}
					}).setIcon(android.R.drawable.ic_dialog_alert).show();
				}
			}

			@Override
			public void onFailure(int status, String errorBody)
			{
				// Error bodies are parsed as a UserMessage JSON object. Text that is not JSON
				// makes Gson throw, and the raw body is then shown as the message. Gson returns
				// null for a null or empty body, and in that case no dialog appears.
				Gson gson = new Gson();
				UserMessage userObj = null;
				try
				{
					userObj = gson.fromJson(errorBody, UserMessage.class);
				}
				catch (Exception e)
				{
					userObj = new UserMessage();
					userObj.setUserMessage(errorBody);
				}
				if (userObj != null)
				{
					Prompt.showDialog(getActivity(), getString(R.string.prompt_error), userObj.getUserMessage());
				}
				continueButton.setText(getString(R.string.continue_button));
				Progresser.close();
			}
		};

		// The stored member reference is sent along with the access code.
		digitalKeysAPI.confirmAccessCode(accessCode, sharePersistent.get(mainActivity, "MEMBER_REFERENCE"), callback);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		Utils.hideSoftInput(getActivity());
	}

	/**
	 * Validates the form, requests the reservation, and on success saves the lookup and routes by
	 * target and reservation status. It is reached from the Continue button, including the
	 * automatic click in getExistingLookup.
	 */
	private void reservationDetail()
	{
		// Captures and resets the auto-submit flag before any early return, so a blank-field
		// failure cannot leave the flag set for a later manual submit.
		final boolean autoSubmitted = isAutoSubmit;
		isAutoSubmit = false;

		// The confirmation number is upper-cased in the field itself, so both the saved lookup and
		// the request below use the upper-case form.
		if (this.confirmNumber.getText() != null)
		{
			if (this.confirmNumber.getText().toString().length() > 0)
			{
				String upperCase = this.confirmNumber.getText().toString().toUpperCase();
				this.confirmNumber.setText(upperCase);
			}
		}

		// Either field blank, whitespace included, shows a prompt and stops before any request is
		// made.
		if (StringUtils.isBlank((this.lastName.getText().toString())))
		{
			Prompt.showDialog(this.getActivity(), getString(R.string.prompt_info), getString(R.string.prompt_require_confirmation_number));
			return;
		}

		if (StringUtils.isBlank((this.confirmNumber.getText().toString())))
		{
			Prompt.showDialog(this.getActivity(), getString(R.string.prompt_info), getString(R.string.prompt_require_confirmation_number));
			return;
		}

		// Starts with the two typed values; the rest of the fields are filled from the server's
		// reply only when the lookup succeeds.
		final ReservationLookupData lookup = new ReservationLookupData();
		lookup.setLastName(this.lastName.getText().toString());
		lookup.setConfirmationNumber(this.confirmNumber.getText().toString());

		final ReservationsAPI api = new ReservationsAPI(getActivity());
		DefaultHttpCallback callback = new DefaultHttpCallback()
		{
			@Override
			public void onSuccess(ModelResult obj)
			{
				// The reply can arrive after the fragment has been removed; returning here skips
				// all dialogs and navigation, and also leaves the progress dialog open.
				if (!ReservationFragment.this.that.isAdded())
				{
					return;
				}

				ReservationDetail detail = (ReservationDetail) obj.getObj();
				if (detail != null)
				{
					// Marks whether the credentials were typed or auto-filled, for the screens
					// that receive this detail.
					detail.setManuallyTypedCredentials(!autoSubmitted);
				}

				// A null detail or a detail without a last name counts as "not found". The message
				// is chosen by priority: the default string, replaced by the configured error text
				// when non-empty, replaced again by the server's booking-not-found message when
				// non-empty. So with both set, the server's message is shown.
				if ((detail == null) || (detail.getLastName() == null))
				{
					String message = getString(R.string.prompt_reservation_detail_failed);

					if (SingleAppConfig.getInstance().getAccessReservationErrorText() != null && SingleAppConfig.getInstance().getAccessReservationErrorText().length() > 0)
					{
						message = SingleAppConfig.getInstance().getAccessReservationErrorText();
					}

					if (detail != null && detail.getBookingNotFoundMessage() != null && detail.getBookingNotFoundMessage().length() > 0)
					{
						message = detail.getBookingNotFoundMessage();
					}

					Prompt.showDialog(getActivity(), getString(R.string.prompt_error), message);

				}
				else if (detail.getRestrictLogin())
				{
					String message = getString(R.string.restricted_reservation_text);

					if (SingleAppConfig.getInstance().getRestrictedReservationMessage() != null && SingleAppConfig.getInstance().getRestrictedReservationMessage().length() > 0)
					{
						message = SingleAppConfig.getInstance().getRestrictedReservationMessage();
					}

					Prompt.showDialog(getActivity(), getString(R.string.prompt_error), message);
				}
				else
				{

					// The success path copies the server's contact, date, room and key fields into
					// the lookup. Admin is set only when a digital key status exists and reports
					// admin; otherwise it stays false.
					lookup.setFirstName(detail.getFirstName());
					lookup.setDepartureDate(detail.getDeparture());
					lookup.setArrivalDate(detail.getArrival());
					lookup.setEmail(detail.getEmail());
					lookup.setPhone(detail.getPhone());
					lookup.setRoomId(detail.getRoomId());
					lookup.setRoomNumber(detail.getRoomNumber());
					lookup.setDoorLockNumber(detail.getDoorLockNumber());
					lookup.setIsDigitalKeyAdmin(false);

					if (detail.getDigitalKeyStatus() != null && detail.getDigitalKeyStatus().getIsDigitalKeyAdmin())
					{
						lookup.setIsDigitalKeyAdmin(detail.getDigitalKeyStatus().getIsDigitalKeyAdmin());
					}

					lookup.setDigitalKeyLiveCall(detail.getDigitalKeyLiveCall());
					lookup.setDisplayedRoomNumber(detail.getDisplayedRoomNumber());

					// Saved on the device before the server-side save and before navigation, so
					// every target branch sees the new lookup.
					saveLookup(lookup);

					// Records the lookup on the server; any exception it throws is caught inside
					// and ignored.
					dbSaveLookup(detail);

					Bundle bundle = new Bundle();
					bundle.putSerializable("detail", detail);
					// Any target other than null or reservationDetails goes through the branches
					// below, and an unknown target string matches none of them. Only the
					// reservation detail screen receives the bundle.
					if (((ReservationFragment) ReservationFragment.this.that).target != null
							&& !((ReservationFragment) ReservationFragment.this.that).target.equals(TARGET_RESERVATION_DETAILS))
					{
						if (((ReservationFragment) ReservationFragment.this.that).target.equals(TARGET_TRACKNCARE))
						{
							// TrackNCare opens only for an InHouse guest; the comparison ignores
							// case.
							if (detail.getReservationStatus().equalsIgnoreCase("InHouse"))
							{
								((MainActivity) getActivity()).startFragment(TracNCareFragment.newInstance(), "TrackNCare", null, null, null);
							}
							else
							{
								Prompt.showDialog(ReservationFragment.this.getActivity(), getString(R.string.prompt_error),
										getString(R.string.manage_reservation_concierge_valid));
							}
						}
						else if (((ReservationFragment) ReservationFragment.this.that).target.equals(TARGET_CONCIERGE))
						{
							// Concierge, itinerary concierge and welcome packet all require status
							// InHouse or Reservation, ignoring case.
							if (detail.getReservationStatus().equalsIgnoreCase("InHouse") || detail.getReservationStatus().equalsIgnoreCase("Reservation"))
							{
								((MainActivity) getActivity()).startFragment(ConciergeFragment.newInstance(), "Concierge", null, null, null);
							}
							else
							{
								Prompt.showDialog(ReservationFragment.this.getActivity(), getString(R.string.prompt_error),
										getString(R.string.manage_reservation_concierge_valid));
							}
						}
						else if (((ReservationFragment) ReservationFragment.this.that).target.equals(TARGET_ITINERARY_CONCIERGE))
						{
							if (detail.getReservationStatus().equalsIgnoreCase("InHouse") || detail.getReservationStatus().equalsIgnoreCase("Reservation"))
							{
								((MainActivity) getActivity()).startFragment(ItineraryConciergeFragment.newInstance(), "Concierge", null, null, null);
							}
							else
							{
								Prompt.showDialog(ReservationFragment.this.getActivity(), getString(R.string.prompt_error),
										getString(R.string.manage_reservation_concierge_valid));
							}
						}
						else if (((ReservationFragment) ReservationFragment.this.that).target.equals(TARGET_BOOK_SERVICES))
						{
							// Book services needs the reservation's own services link; an empty
							// one shows a message instead.
							if (!StringUtils.isEmpty(detail.getBookServicesLink()))
							{
								((MainActivity) getActivity()).startFragment(new CustomPageLinkFragment(-1, detail.getBookServicesLink()),
										"Custom-From Link", null, null, null);
							}
							else
							{
								Prompt.showDialog(ReservationFragment.this.getActivity(), getString(R.string.prompt_error),
										getString(R.string.manage_reservation_services_added));
							}
						}
						else if (((ReservationFragment) ReservationFragment.this.that).target.equals(TARGET_WELCOME_PACKET))
						{
							if (detail.getReservationStatus().equalsIgnoreCase("InHouse") || detail.getReservationStatus().equalsIgnoreCase("Reservation"))
							{
								String deviceId = Utils.getSharePersistent(getActivity(), "registration_id");
								String serviceUrl = Utils.getSharePersistent(getActivity(), "WELCOME_PACKET");
								// The stored welcome packet address gets the confirmation number,
								// last name, device type and device id added as extra query
								// parameters with &. The values are inserted as they are, with no
								// URL encoding.
								serviceUrl += String.format("&confirmationnumber=%s&lastname=%s&deviceType=android&deviceId=%s",
										detail.getConfirmationNumber(), detail.getLastName(), deviceId);
								((MainActivity) getActivity()).startFragment(new CustomPageLinkFragment(-1, serviceUrl), "Custom-From Link", null, null, null);
							}
							else
							{
								Prompt.showDialog(ReservationFragment.this.getActivity(), getString(R.string.prompt_error),
										getString(R.string.manage_reservation_concierge_valid));
							}
						}
						else if (((ReservationFragment) ReservationFragment.this.that).target.equals(TARGET_DIGITAL_KEY))
						{
							// Digital key use is allowed by default. When both the configured
							// status list and the reservation status are non-empty, it is allowed
							// only if the status matches one list entry, ignoring case.
							boolean allowDigitalKeyUse = true;

							if (SingleAppConfig.getInstance().getDigitalKeyConfig().getReservationStatusList() != null
									&& SingleAppConfig.getInstance().getDigitalKeyConfig().getReservationStatusList().length() > 0
									&& detail.getReservationStatus() != null && detail.getReservationStatus().length() > 0)
							{
								allowDigitalKeyUse = false;

								// Splits on commas and drops the spaces around them. For example
								// "InHouse , Reservation" gives ["InHouse", "Reservation"], so a
								// status "inhouse" is allowed and "PreArrival" is not.
								String lines[] = SingleAppConfig.getInstance().getDigitalKeyConfig().getReservationStatusList().split("\\s*,\\s*");

								for (int xLoop = 0; xLoop < lines.length; xLoop++)
								{
									String temp = lines[xLoop];

									if (temp.equalsIgnoreCase(detail.getReservationStatus()))
									{
										allowDigitalKeyUse = true;
										break;
									}
								}
							}

							// An allowed reservation with neither email nor phone cannot continue.
							// The alert offers to dial the stored property phone, and %@ in the
							// message is replaced by that number.
							if (allowDigitalKeyUse && (detail.getEmail() == null || detail.getEmail().length() == 0)
									&& (detail.getPhone() == null || detail.getPhone().length() == 0))
							{
								AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity, android.R.style.Theme_Material_Dialog_Alert);
								String noEmailMessage = getResources().getString(R.string.digital_key_no_email_and_phone);
								String propertyPhoneNumber = Utils.getSharePersistent(mainActivity, "PROPERTY_PHONE");
								noEmailMessage = noEmailMessage.replaceAll("%@", propertyPhoneNumber);
								alert.setTitle(getString(R.string.digital_key_alert_title)).setMessage(Html.fromHtml(noEmailMessage))
										.setPositiveButton(R.string.call_now, new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(DialogInterface arg0, int arg1)
											{
												// ACTION_DIAL only opens the dialer with the number
												// filled in. If no app can handle it, the exception
												// is caught and the tap does nothing.
												Intent dialerIntent = new Intent(Intent.ACTION_DIAL,
														Uri.parse("tel:" + Utils.getSharePersistent(mainActivity, "PROPERTY_PHONE")));
												try {
													mainActivity.startActivity(dialerIntent);
												} catch (ActivityNotFoundException e) {
												}
											}
										}).setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface arg0, int arg1)
									{
										arg0.dismiss();
									}
								}).setIcon(android.R.drawable.ic_dialog_alert);
								AlertDialog dialog = alert.create();
								dialog.show();
								// This branch returns before the shared cleanup at the end of
								// onSuccess, so it closes the progress dialog itself.
								Progresser.close();
								return;
							}

							if (allowDigitalKeyUse)
							{
								// Same activity-level digital key checks as digitalKeySave; when
								// they fail, the button text and progress dialog are reset here
								// because the method returns early.
								if (!mainActivity.checkDigitalKeyConstraints())
								{
									continueButton.setText(getString(R.string.continue_button));
									Progresser.close();
									return;
								}

								// Request-access path: a device that has a key but is not yet
								// validated, on a reservation that is not admin but has an admin,
								// with key sharing enabled. It navigates through the activity to
								// /digitalKeyRequestAccess.
								if (detail.getDigitalKeyStatus() != null && !detail.getDigitalKeyStatus().getIsDigitalKeyAdmin()
										&& !detail.getDigitalKeyStatus().getDeviceHasValidated() && detail.getDigitalKeyStatus().getDeviceHasDigitalKey()
										&& detail.getDigitalKeyStatus().getHasDigitalKeyAdmin()
										&& SingleAppConfig.getInstance().getDigitalKeyConfig() != null
										&& SingleAppConfig.getInstance().getDigitalKeyConfig().getEnableKeySharing())
								{
									MenuItem tmpItem = new MenuItem();
									tmpItem.setLinkTarget("/digitalKeyRequestAccess");

									MainActivity.mainActivityInstance.navigate(tmpItem);
								}
								else if (detail.getDigitalKeyStatus() != null && detail.getDigitalKeyStatus().getDeviceHasValidated())
								{
									if (SingleAppConfig.getInstance().getDigitalKeyConfig().getShowInstructionsScreenBeforeConfirmation()
											&& !Utils.getSharePersistentBoolean(((MainActivity) getActivity()), "DIGITAL_KEY_SKIP_INSTRUCTIONS"))
									{
										((MainActivity) getActivity()).startFragment(DigitalKeyUnlockHelpFragment.newInstance(), "Help", null, null, null);
									}
									else
									{
										((MainActivity) getActivity()).startFragment(DigitalKeySuccessFragment.newInstance(true),
												"Success", null, null, null);
									}
								}
								else
								{
									// Every other allowed case opens the disclaimer, first showing
									// the server's reissue message in a dialog when one is
									// present.
									String reissueMessageText = "";

									if (detail.getDigitalKeyStatus() != null && detail.getDigitalKeyStatus().getDigitalKeyReissueMessage() != null
											&& detail.getDigitalKeyStatus().getDigitalKeyReissueMessage().length() > 0)
									{
										reissueMessageText = detail.getDigitalKeyStatus().getDigitalKeyReissueMessage();
										Prompt.showDialog(ReservationFragment.this.getActivity(), "Digital Key Alert", reissueMessageText);
									}

									((MainActivity) getActivity()).startFragment(DigitalKeyDisclaimerFragment.newInstance(), "Disclaimer", null,
											null, null);
								}
							}
							else
							{
								// Chooses the denial message. If the status is PreArrival or no
								// general failure message is configured, the configured
								// pre-arrival message is used for PreArrival when non-empty;
								// otherwise the default string. Otherwise the general failure
								// message is used. For example, a non-PreArrival status with a
								// general message set shows that message, while PreArrival with no
								// pre-arrival message shows the default even when a general
								// message exists.
								String alertTitle = getString(R.string.prompt_error);
								String alertMessage = getString(R.string.digital_key_invalid_reservation);

								if ((detail.getReservationStatus() != null && detail.getReservationStatus().equalsIgnoreCase("PreArrival"))
										|| (SingleAppConfig.getInstance().getDigitalKeyConfig().getReservationStatusFailureMessage() == null
										|| SingleAppConfig.getInstance().getDigitalKeyConfig().getReservationStatusFailureMessage().length() == 0))
								{
									if (detail.getReservationStatus() != null && detail.getReservationStatus().equalsIgnoreCase("PreArrival")
											&& (SingleAppConfig.getInstance().getDigitalKeyConfig().getReservationStatusPreArrivalFailureMessage() != null
											&& SingleAppConfig.getInstance().getDigitalKeyConfig().getReservationStatusPreArrivalFailureMessage()
											.length() > 0))
									{
										alertMessage = SingleAppConfig.getInstance().getDigitalKeyConfig().getReservationStatusPreArrivalFailureMessage();
										// Configured messages are shown without the error title;
										// only the default message keeps it.
										alertTitle = "";
									}
								}
								else
								{
									alertMessage = SingleAppConfig.getInstance().getDigitalKeyConfig().getReservationStatusFailureMessage();
									alertTitle = "";
								}

								String positiveButtonLabel = "OK";

								// For a Reservation status with an express check-in link, the
								// positive button becomes CHECK-IN. Its handler re-tests the same
								// condition and opens that link; otherwise the button only
								// dismisses the dialog.
								if (detail.getReservationStatus() != null && detail.getReservationStatus().equalsIgnoreCase("Reservation")
										&& (detail.getExpressCheckInLink() != null && detail.getExpressCheckInLink().length() > 0))
								{
									positiveButtonLabel = "CHECK-IN";
								}

								new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Dialog_Alert).setTitle(alertTitle)
										.setMessage(Html.fromHtml(alertMessage)).setPositiveButton(positiveButtonLabel, new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface arg0, int arg1)
									{
										if (detail.getReservationStatus() != null && detail.getReservationStatus().equalsIgnoreCase("Reservation")
												&& (detail.getExpressCheckInLink() != null && detail.getExpressCheckInLink().length() > 0))
										{
											((MainActivity) getActivity()).startFragment(new CustomPageLinkFragment(
															3, detail.getExpressCheckInLink()), "Custom-From Link", null,
													null, null);
										}
									}
								}).setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface arg0, int arg1)
									{

									}
								}).setIcon(android.R.drawable.ic_dialog_alert).show();
							}
						}
					}
					else
					{
						((MainActivity) getActivity()).startFragment(new ReservationDetailFragment(), "Reservation-Detail", null, bundle, null);
					}
				}
				// Shared cleanup for every branch that did not return early.
				continueButton.setText(getString(R.string.continue_button));
				Progresser.close();
			}

			@Override
			public void onFailure(int status, String errorBody)
			{
				// Same error parsing as in digitalKeySave: JSON UserMessage first, the raw body
				// when parsing fails, and no dialog when parsing yields null.
				Gson gson = new Gson();
				UserMessage userObj = null;
				try
				{
					userObj = gson.fromJson(errorBody, UserMessage.class);
				}
				catch (Exception e)
				{
					userObj = new UserMessage();
					userObj.setUserMessage(errorBody);
				}
				if (userObj != null)
				{
					Prompt.showDialog(getActivity(), getString(R.string.prompt_error), userObj.getUserMessage());
				}
				continueButton.setText(getString(R.string.continue_button));
				Progresser.close();
			}
		};
		// The request sends trimmed values with the stored member reference.
		String last = lastName.getText().toString().trim();
		String confirm = confirmNumber.getText().toString().trim();
		Utils.getSharePersistent(getActivity(), "registration_id");

		final String memberReference = Utils.getSharePersistent(getActivity(), "MEMBER_REFERENCE");

		api.reservationRetrieval(last, confirm, memberReference, callback);

		// The progress dialog is shown after the request is queued, and only if one is not already
		// showing; both callbacks close it.
		if (!(Progresser.isProgressDialogShowing()))
		{
			Progresser.show(getActivity(), getString(R.string.prompt_getting_data));
		}
	}

	/**
	 * Restores the last saved lookup into the form and, unless the config turns it off, submits it
	 * automatically. A lookup whose departure date has passed is cleared instead.
	 */
	private void getExistingLookup()
	{
		SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);

		// One-shot skip flag: when set, it is cleared at once, so only this view creation skips
		// the multi-property check.
		boolean skipExistingLookupCheck = prefs.contains("MultiSkipExistingLookupCheck") && prefs.getBoolean("MultiSkipExistingLookupCheck", false);
		if (skipExistingLookupCheck) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("MultiSkipExistingLookupCheck", false);
			editor.commit();
		}

		Properties properties = Utils.getProperties();
		// In a multi-property app, the lookup stored for the current PROPERTY_NAME must have both
		// a last name and a confirmation number, or nothing is filled. A complete one is saved as
		// the current lookup before the activity preferences are read below.
		boolean isMultiPropertyApp = properties.getProperty("IsMultiPropertyMobileApp").toLowerCase().equals("true");
		if (isMultiPropertyApp && !skipExistingLookupCheck) {
			String propertyName = Utils.getSharePersistent(this.getActivity(), "PROPERTY_NAME");
			ReservationLookupData lookupData = Utils.getMultiAppReservationLookup(MainActivity.mainActivityInstance, propertyName);
			if (lookupData == null || lookupData.getLastName() == null || lookupData.getConfirmationNumber() == null) {
				return;
			}
			Utils.saveReservationLookup(MainActivity.mainActivityInstance, lookupData);
		}

		ReservationLookupData lookup = new ReservationLookupData();
		// Missing keys read as empty strings, so a device with no saved lookup fails the length
		// check and nothing is filled.
		lookup.setLastName(prefs.getString(ReservationFragment.RESERVATION_LAST_NAME, ""));
		lookup.setConfirmationNumber(prefs.getString(ReservationFragment.RESERVATION_CONFIRMATION_NUMBER, ""));
		if (lookup.getLastName().length() != 0)
		{
			// The departure date is parsed as MM/dd/yy at local midnight and compared with now. A
			// departure of today is already before the current time, so it is cleared on that day.
			// A date that cannot be parsed is ignored and the lookup is kept.
			ReservationLookupData currentLookup = Utils.GetExistingReservationLookup(mainActivity);
			if (currentLookup != null && currentLookup.getDepartureDate() != null && currentLookup.getDepartureDate().length() > 0) {
				try {
					Date date = new SimpleDateFormat("MM/dd/yy").parse(currentLookup.getDepartureDate());
					if (date.compareTo(new Date()) < 0) {
						Utils.clearReservationLookup((MainActivity) this.getActivity());
						return;
					}
				} catch (Exception e) {

				}
			}

			lastName.setText(lookup.getLastName());
			confirmNumber.setText(lookup.getConfirmationNumber());
			// The automatic click runs while onCreateView is still building the view; isAutoSubmit
			// tells reservationDetail the credentials were not typed.
			if (!SingleAppConfig.getInstance().getDontAutoProceed())
			{
				isAutoSubmit = true;
				this.continueButton.performClick();
			}
		}
	}

	/**
	 * Saves the lookup as the current one and, in a multi-property app, also under the current
	 * PROPERTY_NAME, so getExistingLookup can restore it per property.
	 */
	private void saveLookup(ReservationLookupData lookup)
	{
		Utils.saveReservationLookup((MainActivity) this.getActivity(), lookup);
		if (Utils.getProperties().getProperty("IsMultiPropertyMobileApp").toLowerCase().equals("true")) {
			String propertyName = Utils.getSharePersistent(this.getActivity(), "PROPERTY_NAME");
			Utils.saveMultiAppReservationLookup(MainActivity.mainActivityInstance, propertyName, lookup);
		}
	}

	/**
	 * Server-side copy of a successful lookup; exceptions are swallowed so the caller's navigation
	 * goes on.
	 */
	private void dbSaveLookup(ReservationDetail detail)
	{
		try
		{
			ReservationsAPI access = new ReservationsAPI(MainActivity.mainActivityInstance);
			access.reservationLookupSave(detail);
		}
		catch (Exception ignored)
		{

		}
	}

	/**
	 * Shows the cached list when it has entries. Otherwise it fetches from the server, and an
	 * empty result is fetched again on the next tap.
	 */
	private void getPreviousLookups()
	{
		if (mReservationLookups != null && mReservationLookups.size() > 0)
		{
			showPreviousLookups();
			return;
		}

		Progresser.show(this.getActivity(), getString(R.string.prompt_getting_data));

		DefaultHttpCallback callback = new DefaultHttpCallback()
		{
			@Override
			public void onSuccess(ModelResult obj)
			{
				GetReservationLookupsResult lookup = (GetReservationLookupsResult) obj.getObj();
				// The server list replaces the cache even when null or empty; showPreviousLookups
				// handles both cases.
				mReservationLookups = lookup.getReservationLookups();
				Progresser.close();
				showPreviousLookups();
			}

			@Override
			public void onFailure(int status, String errorBody)
			{
				// A failed fetch only closes the progress dialog; no message is shown and the
				// overlay stays closed.
				Progresser.close();
			}
		};
		ReservationsAPI api = new ReservationsAPI(MainActivity.mainActivityInstance);
		api.reservationLookupsRetrieval(callback);
	}

	/**
	 * With no entries, it makes sure the overlay is hidden and shows an info alert. Otherwise it
	 * shows the overlay and binds a new adapter to the list.
	 */
	private void showPreviousLookups()
	{
		if (mReservationLookups == null || mReservationLookups.size() == 0)
		{
			closePreviousLookups();
			AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity, android.R.style.Theme_Material_Dialog_Alert);
			alert.setTitle("Info").setMessage("No previous reservations").setPositiveButton(R.string.ok, (dialog, which) -> {

			}).setIcon(android.R.drawable.ic_dialog_alert).show();
			return;
		}

		this.previousLookupsHolder.setVisibility(View.VISIBLE);
		this.previousLookupsTable.setVisibility(View.VISIBLE);

		mPreviousReservationLookupsAdapter = new PreviousReservationLookupsAdapter(mReservationLookups, this.mainActivity);

		previousLookupsList.setAdapter(mPreviousReservationLookupsAdapter);
		mPreviousReservationLookupsAdapter.notifyDataSetChanged();
	}

	/**
	 * Hides the dimmed holder and the table together; a row tap and the close label both call
	 * this.
	 */
	public void closePreviousLookups()
	{
		this.previousLookupsHolder.setVisibility(View.GONE);
		this.previousLookupsTable.setVisibility(View.GONE);
	}

	/**
	 * Returns the Tag constant as this screen's name.
	 */
	@Override
	public String getScreenName()
	{
		return Tag;
	}

	/**
	 * Empty: this fragment loads its data through getExistingLookup and the click handlers
	 * instead.
	 */
	@Override
	protected void getData()
	{
	}

	/**
	 * Empty: the views are updated directly in the request callbacks.
	 */
	@Override
	protected void updateUi()
	{
	}
}
