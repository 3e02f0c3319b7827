/*
 * Hosts every screen of the app in one activity. It loads either the multi-property or the
 * single-property configuration, builds the title bar, tab menu and sliding menus, and swaps
 * fragments into R.id.main_container. Navigation arrives three ways: menu items go through
 * navigate, deep and universal links go through onNewIntent, toScreen and toScreenMulti, and back
 * presses go through the dispatcher callback and popBackStack; most fragment changes then pass
 * through startFragment. Link targets that must wait for an asynchronous config load are parked in
 * preferences under linkToLoad and read once by toScreen. For the single app, the config callback
 * must run setContentView and initView before setTitleBar and the menus have views to work on.
 */
package com.seltetor.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.seltetor.R;
import com.seltetor.config.AppConfig;
import com.seltetor.config.MultiAppConfig;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.book.CustomPageContentFragment;
import com.seltetor.fragments.book.CustomPageLinkFragment;
import com.seltetor.fragments.concierge.ConciergeFragment;
import com.seltetor.fragments.concierge.TracNCareFragment;
import com.seltetor.fragments.digitalKey.DigitalKeyAddFragment;
import com.seltetor.fragments.digitalKey.DigitalKeyEmailLookupFragment;
import com.seltetor.fragments.digitalKey.DigitalKeyRequestAccessFragment;
import com.seltetor.fragments.explore.ExploreAreaFragment;
import com.seltetor.fragments.explore.ExploreAttractionsFragment;
import com.seltetor.fragments.explore.ExploreDiningFragment;
import com.seltetor.fragments.explore.ExploreDiscountsFragment;
import com.seltetor.fragments.explore.ExploreEventsFragment;
import com.seltetor.fragments.explore.ExploreEventsFragmentV2;
import com.seltetor.fragments.explore.ExploreLocalInfoFragment;
import com.seltetor.fragments.explore.ExploreRssFeedFragment;
import com.seltetor.fragments.explore.ExploreShoppingFragment;
import com.seltetor.fragments.explore.ExploreTransportFragment;
import com.seltetor.fragments.member.MemberCardFragment;
import com.seltetor.fragments.multi.MultiHomeFragment;
import com.seltetor.fragments.multi.MultiWebViewFragment;
import com.seltetor.fragments.plan.ItineraryBuilderFirstTimeFragment;
import com.seltetor.fragments.plan.ItineraryBuilderFragment;
import com.seltetor.fragments.plan.PackingListFragment;
import com.seltetor.fragments.plan.PlanFragment;
import com.seltetor.fragments.property.ContactPropertyFragment;
import com.seltetor.fragments.property.PropertyAccomodationFragment;
import com.seltetor.fragments.property.PropertyAmenitiesFragment;
import com.seltetor.fragments.property.PropertyDetailFragment;
import com.seltetor.fragments.property.PropertyFragment;
import com.seltetor.fragments.property.PropertyOfferFragment;
import com.seltetor.fragments.reservations.ReservationFragment;
import com.seltetor.fragments.reservations.ReservationListFragment;
import com.seltetor.fragments.staff.StaffMessageCenterFragment;
import com.seltetor.fragments.utility.DeviceInfoFragment;
import com.seltetor.fragments.utility.LocationRequestFragment;
import com.seltetor.fragments.welcome.HomeFragment;
import com.seltetor.fragments.welcome.LoginFragment;
import com.seltetor.fragments.welcome.MessageFragment;
import com.seltetor.fragments.welcome.WelcomeFragment;
import com.seltetor.google.gcm.GcmManager;
import com.seltetor.google.map.MapManager;
import com.seltetor.listeners.MainViewInitListener;
import com.seltetor.listeners.MultiTapListener;
import com.seltetor.listeners.OnCallListener;
import com.seltetor.managers.DigitalKeys.DigitalKeysService;
import com.seltetor.managers.DigitalKeys.Dormakaba.DormakabaDigitalKeysManager;
import com.seltetor.managers.Geofence.GeofenceManager;
import com.seltetor.managers.ItineraryListManager;
import com.seltetor.managers.MessageManager;
import com.seltetor.managers.NetworkManager;
import com.seltetor.models.Analytics.ScreenUsageComponent;
import com.seltetor.models.CallResult;
import com.seltetor.models.DeviceToken;
import com.seltetor.models.ExternalPageLink;
import com.seltetor.models.FragmentDisableNavigation;
import com.seltetor.models.Geofence.GeofenceAnalyticsEvent;
import com.seltetor.models.Geofence.GeofenceLocationPermissionLevel;
import com.seltetor.models.LoggedInMemberIdentity;
import com.seltetor.models.MarkerInfo;
import com.seltetor.models.MemberInfo;
import com.seltetor.models.MenuItem;
import com.seltetor.models.MessageResult;
import com.seltetor.models.PropertyBasicInfo;
import com.seltetor.models.PropertyData;
import com.seltetor.models.ReservationDetail;
import com.seltetor.models.ReservationLookupData;
import com.seltetor.models.Screen;
import com.seltetor.models.ScreenConfig;
import com.seltetor.models.ShareData;
import com.seltetor.models.ShouldPerformDelayedTransition;
import com.seltetor.models.WebViewModel;
import com.seltetor.sdk.AppComponentsAPI;
import com.seltetor.sdk.AppConfigAPI;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.DeviceTokenAPI;
import com.seltetor.sdk.GeofenceAPI;
import com.seltetor.sdk.MembersAPI;
import com.seltetor.sdk.ModelResult;
import com.seltetor.sdk.NotificationAPI;
import com.seltetor.sdk.PropertyAPI;
import com.seltetor.sdk.ReservationsAPI;
import com.seltetor.sdk.ShareAPI;
import com.seltetor.utils.DateUtils;
import com.seltetor.utils.GlobalUtils;
import com.seltetor.utils.ImageUtils;
import com.seltetor.utils.StringUtils;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.SettingsScreenView;
import com.seltetor.widgets.SlidingView;
import com.seltetor.widgets.TabMenu;
import com.seltetor.widgets.TitleBar;
import com.seltetor.widgets.dialogs.Progresser;
import com.seltetor.widgets.dialogs.Prompt;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Implements the Google API client callbacks. The client is connected in onResume and disconnected
 * in onPause, and onConnected refreshes the last known location through saveLocation. Suspension
 * and connection failure are received but not acted on.
 */
public class MainActivity extends FragmentActivity implements
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener{
	/**
	 * Request codes passed to requestPermissions. onRequestPermissionsResult switches on them, so
	 * each value must stay distinct. The two geofence codes are public, which lets other classes
	 * request with them and still have the result routed here.
	 */
	private static final int PERMISSION_ACCESS_FINE_LOCATION = 0;
	private static final int MAP_PERMISSION_ACCESS_FINE_LOCATION = 1;
	private static final int PERMISSION_POST_NOTIFICATIONS = 2;
	private static final int PERMISSION_BLUETOOTH = 3;
	public static final int GEOFENCE_PERMISSION_FINE_LOCATION = 4;
	public static final int GEOFENCE_PERMISSION_BACKGROUND_LOCATION = 5;
	/**
	 * Back-stack name given to the Welcome or Home fragment at startup. clearTop() pops back to
	 * the entry with this name and keeps that entry.
	 */
	public static final String START_FRAGMENT_NAME = "START";
	/**
	 * Keys in this activity's own preferences (getPreferences) that record a denied permission.
	 * showRequestLocationDialog checks the location key and requestNotificationsPermission checks
	 * the notification key before asking again.
	 */
	public  static final String LOCATION_PERMISSIONS_DENIED = "LOCATION_PERMISSIONS_DENIED";
	public  static final String NOTIFICATION_PERMISSIONS_DENIED = "NOTIFICATION_PERMISSIONS_DENIED";
	public  static final String BACKGROUND_LOCATION_PERMISSIONS_DENIED = "BACKGROUND_LOCATION_PERMISSIONS_DENIED";
	private TitleBar titleBar;
	private FrameLayout mainFrameLayout;
	private TabMenu tabMenu;
	private SlidingView slidingView;
	private SettingsScreenView settingsScreenView;
	private SlidingMenu slidingMenu;
	private SlidingMenu slidingSettingsScreenMenu;
	private HorizontalScrollView animatedBackgroundScrollView;
	private RelativeLayout palmTrees;
	private LinearLayout tabMenuSeparator;
	private PropertyBasicInfo property;
	private PropertyData propertyData;
	private ExternalPageLink externalPageLink;
	private GoogleApiClient googleApiClient;
	private Location location;
	private GcmManager gcmManager;
	private TextView menu;
	private MapManager mapManager;
	private List<MarkerInfo> markers;
	private NetworkManager network;
	private DigitalKeysConfigBroadcastReceiver receiver;
	/**
	 * Static reference assigned in onCreate. Callbacks, timer tasks and the toolbar multi-tap
	 * listener use it when they need an activity context. It always points to the most recently
	 * created instance.
	 */
	public static MainActivity mainActivityInstance;
	/**
	 * Cleared when ConfigureSingleApp starts and set when its config callback runs. The
	 * universal-link scheduler in handleUniversalLink polls it once a second to know when it may
	 * navigate.
	 */
	private boolean singleAppLoaded = false;
	VideoView homeBackgroundVideoView;
	public FirebaseAnalytics mFirebaseAnalytics;
	/**
	 * Becomes true at the end of initView, once the title bar and tab menu are bound. A listener
	 * registered through setMainViewInitListener before that point is called then. Code that
	 * registers later can check this flag instead.
	 */
	public boolean mainViewInit = false;
	private MainViewInitListener mainViewInitListener;
	public LocationRequestFragment.LocationRequestListener mLocationRequestListener;
	/**
	 * State for delayed custom-content pages. navigate creates webViewContentFragment and
	 * startFragment adds it hidden. webViewLoadedObserver then swaps it in once webViewModel
	 * reports the page loaded, clears the fragment reference and removes itself.
	 */
	FragmentTransaction webViewFragmentTransaction = null;
	public CustomPageContentFragment webViewContentFragment = null;
	WebViewModel webViewModel = null;
	Observer<ShouldPerformDelayedTransition> webViewLoadedObserver = null;
	private boolean skipLoginPrompt = false;
	private boolean onLoadPromptDisplayed;

	//Added for widget layout handling
	private boolean titleBarWasSet;
	/**
	 * Returns the lower title line. titleBar is bound only by initView, so this must not be called
	 * before the single-app layout is set.
	 */
	public String getTitleBarText() {
		return titleBar.getTitleBelow();
	}
	/**
	 * Records whether startFragment already set the title from the menu item's label.
	 * startFragment resets it to false on every call, so a fragment can check it and avoid
	 * overwriting that text.
	 */
	public boolean getTitleBarWasSet() { return  titleBarWasSet;}
	public void setTitleBarWasSet(boolean value) { titleBarWasSet = value; }
	public TitleBar getTitleBar() { return titleBar; }
	public HorizontalScrollView getAnimatedBackgroundScrollView() { return animatedBackgroundScrollView; }
	public LinearLayout getTabMenuSeparator() { return tabMenuSeparator; }
	public VideoView getHomeBackgroundVideoView() { return  homeBackgroundVideoView; }
	public TabMenu getTabMenu() { return tabMenu; }
	public SlidingView getSlidingView(){ return slidingView; }
	public PropertyBasicInfo getPropery() { return property; }
	public void setMainViewInitListener(MainViewInitListener listener) {  mainViewInitListener = listener; }
	public boolean getOnLoadPromptDisplayed(){ return onLoadPromptDisplayed; }
	public void setOnLoadPromptDisplayed(boolean value){ onLoadPromptDisplayed = value; }
	public boolean getSkipLoginPrompt(){ return skipLoginPrompt; }
	public void setSkipLoginPrompt(boolean value){ skipLoginPrompt = value; }

	/**
	 * Makes sure a device token exists, then creates the GcmManager, optionally schedules
	 * digital-key setup and shows the app-load survey. If DEVICE_TOKEN is already stored, all of
	 * this runs at once. Otherwise it runs in the server callback, and only when a token came
	 * back. A failed token call shows only the survey. The single-app path passes loadKeys true
	 * and the multi-app path passes false.
	 */
	public void initToken(boolean loadKeys, boolean forMultiApp){
		//If device token already exists then bypass device token call
		if(StringUtils.isEmpty(Utils.getSharePersistent(this,"DEVICE_TOKEN"))){
			final boolean loadKeysCheck = loadKeys;
			new DeviceTokenAPI(this).deviceToken(new DefaultHttpCallback() {
				@Override
				public void onSuccess(ModelResult mResult) {
					DeviceToken deviceToken = (DeviceToken) mResult.getObj();
					if (deviceToken != null){
						// Once the token is persisted, later launches take the else branch below
						// and skip this network call.
						Utils.saveSharePersistent(mainActivityInstance,"DEVICE_TOKEN",deviceToken.getDeviceToken());
						gcmManager = new GcmManager();
						if(loadKeysCheck){
							Timer timer = new Timer();
							TimerTask myTimerTask = new TimerTask() {
								@Override
								public void run() {
									// The Timer thread has no Looper of its own, so one is
									// prepared before ConfigureDigitalKeys runs and quit right
									// after it returns.
									if (Looper.myLooper() == null) 	Looper.prepare();
									ConfigureDigitalKeys();
									if (Looper.myLooper() != null) Looper.myLooper().quit();
								}
							};
							//Run the digital key setup once after 1000ms
							timer.schedule(myTimerTask, 1000);
						}
						Utils.showSurvey(ScreenUsageComponent.ScreenUsageComponentAppLoad, "");
					}
					return;
				}
				@Override
				public void onFailure(int statusCode, String errorMessage) {
					Utils.showSurvey(ScreenUsageComponent.ScreenUsageComponentAppLoad, "");
				}
			}, null, null);
		}else {
			gcmManager = new GcmManager();
			if(loadKeys){
				Timer timer = new Timer();
				TimerTask myTimerTask = new TimerTask() {
					@Override
					public void run() {
						// Same delayed, Looper-wrapped digital-key setup as in the callback path,
						// used when the token was already stored.
						if (Looper.myLooper() == null) 	Looper.prepare();
						ConfigureDigitalKeys();
						if (Looper.myLooper() != null) Looper.myLooper().quit();
					}
				};
				//Run the digital key setup once after 1000ms
				timer.schedule(myTimerTask, 1000);
			}
			Utils.showSurvey(ScreenUsageComponent.ScreenUsageComponentAppLoad, "");
		}
	}

	/**
	 * Startup order: the static instance and the back callback come first, then analytics, stored
	 * messages, the map manager, an empty placeholder Location and the Google API client, which is
	 * connected later in onResume. Only after that does it choose between the multi- and
	 * single-property config. With no active network it shows a dialog instead and loads no config
	 * at all.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//Initialise the app
		mainActivityInstance = this;
		setUpBackCallback();
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
		MessageManager.getManager().loadData(this);
		mapManager = new MapManager(this);
		location = new Location("");
		googleApiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(LocationServices.API).build();

		//Setup app
		if (isInternetAvailable(mainActivityInstance) == false) {
			// With no network no config is loaded. The dialog's Ok button sends the user to the
			// home screen with an ACTION_MAIN/CATEGORY_HOME intent; this activity is not finished.
			new AlertDialog.Builder(mainActivityInstance, android.R.style.Theme_Material_Dialog_Alert)
					.setTitle("No Internet connection")
					.setMessage(
							Html.fromHtml("To use this app, you must have a network connection")
					)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent startMain = new Intent(Intent.ACTION_MAIN);
							startMain.addCategory(Intent.CATEGORY_HOME);
							startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(startMain);
						}
					})
					.setIcon(android.R.drawable.ic_dialog_alert)
					.show();
		} else {
			//Populate Multi App config data
			if (Utils.getProperties().getProperty("IsMultiPropertyMobileApp").toLowerCase().equals("true")) {
				// The property value is lower-cased before the comparison, so True or TRUE also
				// select the multi-property path; any other value falls to the single app.
				PopulateMultiApp();
			} else {
				//Populate Single App config data for use at run time
				ConfigureSingleApp(null, false);
			}
		}
	}

	/**
	 * Returns true when the intent is an ACTION_VIEW whose http(s) data URI contains
	 * universal-link and whose url parameter is non-empty; the caller then stops its own
	 * processing. The inner url takes one of three paths. Reservation and digital-key targets go
	 * straight to toScreen with lookup data cached. Shortened links are resolved through an
	 * off-screen WebView. Anything else goes to universalLinkRedirect. A matching link whose url
	 * parameter is empty returns false, though it has already been marked processed and has set
	 * skipLoginPrompt.
	 */
	public boolean handleUniversalLink(Intent intent){
		boolean isMultiApp = Utils.getProperties().getProperty("IsMultiPropertyMobileApp").toLowerCase().equals("true");
		String action = intent.getAction();
		Uri data = intent.getData();
		if (Intent.ACTION_VIEW.equals(action) && data != null) {
			//Determine if intent contains universal link
			String uriString = data.toString();
			if(uriString.startsWith("http") && uriString.contains("universal-link")){
				//Mark this Universal Link has been processed so toScreen will not attempt to
				//process it again
				intent.putExtra("uni-link-processed", true);

				//Turn on boolean used by start screen to determine if the login screen
				//should be displayed
				setSkipLoginPrompt(true);

				//Extract the targeted web link
				String linkUrl = data.getQueryParameter("url");
				linkUrl = StringUtils.isEmpty(linkUrl) ? "" : linkUrl;
				// Host substrings treated as link shorteners. A url containing any of them is
				// loaded in a WebView first, so the final redirected address is the one used.
				String [] universalLinks = {
						"bit.ly",
						"tinyurl.com",
						"t2m.io",
						"rebrand.ly",
						"blink.io",
						"is.gd",
						"ow.ly",
						"shst.io",
						"adf.ly",
						"goo.gl",
				};
				// Example: a url containing dynamic-reservation-lookup maps to /reservations, and
				// one containing dynamic-digital-key maps to /digitalKey. lastName,
				// confirmationNumber and singlePropertyName come from the inner url's own query,
				// not from the outer link.
				if(linkUrl.indexOf("dynamic-reservation-lookup")>-1 || linkUrl.indexOf("dynamic-digital-key")>-1) {
					String lastName = "";
					String confirmationNumber = "";
					String singlePropertyName = "";
					Uri linkUri = Uri.parse(linkUrl); // Create the uri from the link as this is where the remaining pms query params lie
					lastName = linkUri.getQueryParameter("lastName");
					confirmationNumber = linkUri.getQueryParameter("confirmationNumber");
					singlePropertyName = linkUri.getQueryParameter("singlePropertyName");
					//Create intent as that is what we are going to execute
					Intent gotoIntent = new Intent();
					String linkTarget = linkUrl.indexOf("dynamic-reservation-lookup")>-1 ? "/reservations": "/digitalKey";
					gotoIntent.putExtra("link", linkTarget);
					//Cache the last name and confirmation number from the universal link as a
					//ReservationLookupData so the reservation fragment can auto fill the lookup
					if(!StringUtils.isEmpty(confirmationNumber) && !StringUtils.isEmpty(lastName)) {
						ReservationLookupData lookupData = new ReservationLookupData();
						lookupData.setLastName(lastName);
						lookupData.setConfirmationNumber(confirmationNumber);
						Utils.saveReservationLookup(mainActivityInstance, lookupData);
					}
					//For multi app if a single property name was passed as part of the universal link
					//load the app for that specific property and then launch the reservations or digital key page
					if(isMultiApp && !StringUtils.isEmpty(singlePropertyName)){
						// The target is stored both through Utils and in this activity's
						// preferences. toScreen checks the Utils value first, then the preferences
						// value, and clears whichever one it uses.
						Utils.saveSharePersistent(mainActivityInstance, "linkToLoad", linkTarget);

						//Also store the data in preferences
						SharedPreferences.Editor editor = mainActivityInstance.getPreferences(MODE_PRIVATE).edit();
						editor.putBoolean("MultiSkipExistingLookupCheck", true);
						editor.putString("linkToLoad", linkTarget);
						editor.commit();
						ConfigureSingleApp(singlePropertyName, false);
						//Go to the target page once the single app has been loaded
						final Intent finalGotoIntent = gotoIntent;
						// Polls every second, starting immediately, until the config callback in
						// ConfigureSingleApp sets singleAppLoaded. It then shuts itself down and
						// runs toScreen on the UI thread, because toScreen touches views and
						// fragments.
						ScheduledExecutorService scheduler
								= Executors.newScheduledThreadPool(1);
						scheduler.scheduleAtFixedRate
								(() -> {
									if(singleAppLoaded) {
										scheduler.shutdown();
										runOnUiThread(() -> toScreen(finalGotoIntent));
									}
								}
										, 0, 1, TimeUnit.SECONDS);
					} else{
						//For a single app that is not loaded yet store the path to navigate to
						//after the base single app is loaded
						if( !isMultiApp && !singleAppLoaded) {
							// A single app whose config has not finished has no fragments yet. The
							// target is therefore parked in preferences, where the toScreen call
							// at the end of ConfigureSingleApp's callback picks it up.
							SharedPreferences.Editor editor = mainActivityInstance.getPreferences(MODE_PRIVATE).edit();
							editor.putString("linkToLoad", linkTarget);
							editor.commit();
						}

						//Go to that particular page
						toScreen(gotoIntent);
					}
					return true;
				}
				//All other links
				else {
					if (!linkUrl.isEmpty()) {
						List<String> shorteners = Arrays.asList(universalLinks); //List of commonly used shorteners
						for (String shortener : shorteners) {
							//Determine if the linkUrl is a shortened one
							if (linkUrl.contains(shortener)) {
								// shouldOverrideUrlLoading returns false, so the WebView follows
								// the shortener's redirects itself. onPageFinished then passes the
								// final url to universalLinkRedirect together with the original
								// outer URI, whose gated flag still applies. The method returns
								// true at once, before the page loads, and load errors are
								// swallowed.
								try {
									WebView wv = new WebView(this);
									wv.setWebViewClient(new WebViewClient() {
										@Override
										public void onPageFinished(WebView view, String url) {
											super.onPageFinished(view, url);
											//Extract the url from the webview and remake the universal link
											runOnUiThread(() -> {
												universalLinkRedirect(data, url);
											});

										}

										@Override
										public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
											return false;
										}
									});
									wv.loadUrl(linkUrl);
								} catch (Exception error) {
								}
								return true;
							}
						}
						universalLinkRedirect(data, linkUrl);
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Builds an intent for toScreen that carries the target url as link plus the gatedLink and
	 * isUniversalLink extras. gated is true only when the outer URI's gated parameter equals true,
	 * ignoring case; a missing or different value means ungated. toScreen opens a gated http
	 * target as custom content 500 ms later and an ungated one through Utils.goToWebsite.
	 */
	public void universalLinkRedirect(Uri data, String url){
		boolean isGated = false;
		String isGatedString = data.getQueryParameter("gated");
		if (isGatedString != null) {
			if(isGatedString.equalsIgnoreCase("true")){
				isGated = true;
			}
		}
		//Create intent as that is what we are going to execute and attach the link and gated flag to it
		Intent gotoIntent = new Intent();
		gotoIntent.putExtra("link", url);
		gotoIntent.putExtra("gatedLink", isGated);
		gotoIntent.putExtra("isUniversalLink", true);
		//Go to that particular page
		toScreen(gotoIntent);
	}

	/**
	 * Shows the multi-property layout and loads its config; all follow-up work happens in the
	 * callback. welcomed is set at once, so the single-property Welcome screen is skipped when a
	 * property is later opened through ConfigureSingleApp.
	 */
	private void PopulateMultiApp(){
		setContentView(R.layout.main_multi);
		Utils.saveSharePersistentBoolean(this, "welcomed", true);
		MultiAppConfig.getInstance().populateMultiAppConfig(this, new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				// The multi app gets a token only, with no digital-key setup. A universal link in
				// the launch intent is handled before the property picker is pushed. The picker is
				// pushed in every case with back-stack name multi, which startFragment and
				// popBackStack use to hide the title bar and tab menu.
				initToken(false, true);
				Utils.shouldForceUpdate(true);
				if(getIntent() != null && getIntent().getDataString() != null
					&& getIntent().getDataString().contains("universal-link")){
					//Handle universal link when passed in
					toScreenMulti(getIntent());
				}
				//Show the property picker screen for multi app
				startFragment(new MultiHomeFragment(), "Multi Home", null,  null,"multi");
				return true;//squish this message since we are done
			}
		});
	}

	/**
	 * Loads one property's config. Its callback then either shows the booking engine alone or
	 * builds the full single-app UI. singleAppLoaded is cleared first, so pollers wait for this
	 * load and not an earlier one. A null name keeps the client name already set in AppConfig.
	 */
	public void ConfigureSingleApp(String singlePropertyName, boolean displayBookingEngineImmediate){
		singleAppLoaded = false;
		//If no property name is passed the client name should already be set
		if(singlePropertyName != null) AppConfig.getInstance().setClientName(singlePropertyName);
		MainActivity mainThis = this;
		SingleAppConfig.getInstance().populateSingleAppConfig(this,  new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				singleAppLoaded = true;
				//Get token after the config is set
				initToken(true, false);
				Utils.shouldForceUpdate(false);
				//Display the booking engine directly if requested
				if(displayBookingEngineImmediate){
					// The booking-engine path skips setContentView, initView and the menus, so
					// titleBar, tabMenu and the sliding menus stay as they were. The fragment
					// receives the title Booking, the config's room engine link and type 0.
					Bundle bundle = new Bundle();
					bundle.putString("title", "Booking");
					bundle.putString("link", SingleAppConfig.getInstance().getRoomEngineLink());
					bundle.putInt("type", 0);
					startFragment(new MultiWebViewFragment(), "Multi Home", null,  bundle, null);
				}
				else {
					//Set up base layout etc
					setContentView(R.layout.main);
					// The layout comes first, then the menus and views. initSlidingMenu attaches
					// to the content just set, and initView binds the title bar and tab menu that
					// startFragment and setTitleBar use.
					initSlidingMenu();
					initView();
					//Check the network state
					network = new NetworkManager(mainThis);
					network.startMonitor();
					//If this is a pure hybrid app then always welcome
					if(SingleAppConfig.getInstance().isHybridApp()){
						Utils.saveSharePersistentBoolean(mainThis, "welcomed", true);
					}
					//Display start screen(which is Welcome)
					if(!Utils.getSharePersistentBoolean(mainThis, "welcomed")){
						// Welcome appears only while welcomed is unset. Hybrid apps and multi-app
						// launches have already set it, so they open Home.
						startFragment(new WelcomeFragment(), "Welcome", null,  null, START_FRAGMENT_NAME);
						//Prevents the welcome screen from ever appearing again
						Utils.saveSharePersistentBoolean(mainThis, "welcomed", true);
					}else{
						startFragment(new HomeFragment(), "Home", null,  null, START_FRAGMENT_NAME);
					}
					//Process any link passed in with the intent
					toScreen(getIntent());
					// toScreen has just pushed any deep-link screen above the start screen, so
					// back returns to the start screen. The property fetch then fills data that
					// later screens read.
					getProperty();
				}
				return true;
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Stops the network monitor started in ConfigureSingleApp. network stays null on the multi-app
	 * and booking-engine paths, hence the check.
	 */
	@Override
	public void onDestroy() {
		if(network != null) {
			network.stopMonitor();
		}
		super.onDestroy();
	}

	/**
	 * Undoes what onResume set up: the receiver registered there is removed and the API client
	 * disconnected. It also stores the visible fragment's class name under LAST_VISITED_FRAGMENT
	 * for redirectToLastVisitedFragment.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(receiver);
		if(googleApiClient.isConnected()){
			googleApiClient.disconnect();
		}
		saveLastVisitedFragment();
	}

	/**
	 * Connects the API client; onConnected then refreshes the location. It registers a new
	 * receiver for configureKeys on each resume, with RECEIVER_EXPORTED so broadcasts from other
	 * apps can reach it, and logs the member out if the stored auth token has expired.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		googleApiClient.connect();

		IntentFilter filter = new IntentFilter();
		filter.addAction("configureKeys");
		receiver = new MainActivity.DigitalKeysConfigBroadcastReceiver();
		MainActivity.this.registerReceiver(
				receiver,
				filter,
				Context.RECEIVER_EXPORTED);
		checkMemberLoginExpiration();
	}

	/**
	 * The current UTC time is formatted and parsed back with the same pattern as the stored
	 * expiration. A token whose expiration is at or before now triggers memberLogout with no menu
	 * item, which ends on Home only when there is no settings screen. Missing or empty expirations
	 * are skipped. Parse errors and any other exception are ignored and leave the member logged
	 * in.
	 */
	private void checkMemberLoginExpiration() {
		try {
			if (Utils.isMemberLogin(this)) {
				MemberInfo memberInfo = Utils.getMember(this);
				if (memberInfo.getMemberAuthTokenExpiration() != null && memberInfo.getMemberAuthTokenExpiration().length() > 0) {
					Date dateCurrent = new Date();
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
					sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
					String strDate = sdf.format(dateCurrent);
					Date today = DateUtils.getDateFromString(strDate, "yyyy-MM-dd'T'HH:mm:ss");
					Date tokenExpiration = DateUtils.getDateFromString(memberInfo.getMemberAuthTokenExpiration(), "yyyy-MM-dd'T'HH:mm:ss");
					if (tokenExpiration.compareTo(today) <= 0) {
						memberLogout(null);
					}
				}
			}
		} catch (Exception e) {
			// Ignore
		}
	}

	@Override
	public void onConnectionSuspended(int i) {
	}

	/**
	 * Reloads the screen config after logout and continues to processMemberLogout whether the call
	 * succeeds or fails. A null result keeps the previous config.
	 */
	public void getScreenConfig(MenuItem item) {
		DefaultHttpCallback callback = new DefaultHttpCallback() {
			@Override
			public void onSuccess(ModelResult mResult) {
				ScreenConfig screenConfig = (ScreenConfig) mResult.getObj();
				if (screenConfig != null) {
					SingleAppConfig.getInstance().setScreenConfig(screenConfig);
				}
				processMemberLogout(item);
				return;
			}
			@Override
			public void onFailure(int statusCode, String errorMessage) {
				processMemberLogout(item);
			}
		};
		new AppConfigAPI(mainActivityInstance).screenConfig(callback);
	}

	/**
	 * The logout chain starts with the server logout. Local member data are cleared only on a
	 * successful CallResult; getScreenConfig then reloads the config and processMemberLogout
	 * refreshes the UI. A failed result shows the server's message in a dialog and leaves the
	 * member data in place. item is carried through so the user ends on the screen they picked, or
	 * on the default for null.
	 */
	public void memberLogout(final MenuItem item) {
		MembersAPI membersAPI = new MembersAPI(this);
		DefaultHttpCallback callback = new DefaultHttpCallback() {
			@Override
			public void onSuccess(ModelResult mResult) {
				CallResult callResult = (CallResult) mResult.getObj();
				if (callResult != null && callResult.isSuccess()) {
					Utils.clearMember(MainActivity.this);
					getScreenConfig(item);
				} else {
					String failed = getString(R.string.prompt_failed);
					String message = callResult != null ? callResult.getMessage() : "";
					Prompt.showDialog(MainActivity.this, failed, message);
				}
			}
		};
		membersAPI.logout(
				Utils.getToken(this),
				callback
		);
	}

	/**
	 * Refreshes the sliding menu, the settings screen and the tab items through their logoutLayout
	 * and getToolbarItems calls, then navigates to the chosen item. With no item, only a layout
	 * without a settings screen goes to Home; with a settings screen the current fragment stays.
	 */
	private void processMemberLogout(MenuItem item) {
		clearMessages();
		logoutLayout(true);
		if (Utils.hasSettingsScreen()) {
			settingsScreenView.logoutLayout(true);
			if (item != null) navigate(item);
		} else {
			if (item != null) navigate(item);
			else startFragment(new HomeFragment(), "Home", null,  null,null);
		}
		setTabMenu(true);
	}

	/**
	 * Consumes the name saved by saveLastVisitedFragment. The name is blanked before anything
	 * else, so the redirect happens at most once. Only DigitalKeySuccessFragment leads anywhere:
	 * it returns to the /digitalKey flow.
	 */
	public void redirectToLastVisitedFragment() {
		String lastVisitedFragment = Utils.getSharePersistent(this, "LAST_VISITED_FRAGMENT");
		if (lastVisitedFragment != null && lastVisitedFragment.length() > 0) {
			Utils.saveSharePersistent(this, "LAST_VISITED_FRAGMENT", "");
			if (lastVisitedFragment.equals("DigitalKeySuccessFragment")) {
				MenuItem menuItem = new MenuItem();
				menuItem.setLinkTarget("/digitalKey");
				navigate(menuItem);
			}
		}
	}

	/**
	 * Does the same replace as startFragment but without a back-stack entry, title handling or
	 * bundle, so back cannot return to the replaced screen.
	 */
	public void startFragmentWithoutAddToStack(Fragment fragment, String tag, MenuItem item) {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		getSupportFragmentManager().beginTransaction().replace(R.id.main_container, fragment, tag).setTransition(
				FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
		return;
	}

	//Called by all Fragment Transactions in project
	public void startFragment(Fragment fragment, String tag, MenuItem item, Bundle bundle, String stackName) {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		if( bundle != null){
			fragment.setArguments(bundle);
		}
		//Added for widget layout handling to prevent overwriting title bar text
		setTitleBarWasSet(false);
		// Example: a 12-character label becomes the lower title, with the hotel name above it. A
		// label of 21 or more characters, or no item at all, leaves the title for the fragment to
		// set, and titleBarWasSet stays false.
		if(item != null && item.getLabel() != null && item.getLabel().length() > 0 && item.getLabel().length() <= 20) {
			//Default title bar for all fragments that have a label.  Title bar text will be what is on button unless
			//they are longer than 20 characters
			setTitleBar(true, true, item.getLabel(), SingleAppConfig.getInstance().getHotelName(), fragment.getClass().getSimpleName(), null);
			setTitleBarWasSet(true);
		}
		//Hide the title bar for the multi app page
		if(titleBar != null && stackName != null && stackName.equals("multi")){
			titleBar.setVisibility(View.GONE);
		}
		//Hide the tab menu for the multi app page
		if(tabMenu != null && stackName != null && stackName.equals("multi")){
			tabMenu.setVisibility(View.GONE);
		}

		// The pending delayed web page is added hidden over the current screen, with no back-stack
		// entry, and a loading dialog stays up until navigate's observer swaps it in. Every other
		// fragment replaces the container and is pushed under stackName. Exceptions from the
		// transaction, such as a commit after the state has been saved, are swallowed.
		try {
			if (webViewContentFragment != null && webViewContentFragment == fragment) {
				Progresser.show(MainActivity.this, getString(R.string.prompt_loading_page));
				getSupportFragmentManager().beginTransaction().add(R.id.main_container, fragment, tag)
						.hide(webViewContentFragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
						.commit();
			} else {
				getSupportFragmentManager().beginTransaction().replace(R.id.main_container, fragment, tag).setTransition(
								FragmentTransaction.TRANSIT_FRAGMENT_FADE)
						.addToBackStack(stackName).commit();
			}

		}catch (Exception ignored){}

		return;
	}

	/**
	 * Hides home and menu with INVISIBLE rather than GONE, so they keep their space.
	 * restoreTitleBarNavigation only reverses INVISIBLE, so the two methods must stay paired.
	 */
	private void removeTitleBarNavigation(){
		TextView home = titleBar.getHome();
		TextView menu = titleBar.getMenu();
		if (home != null) home.setVisibility(View.INVISIBLE);
		if (menu != null) menu.setVisibility(View.INVISIBLE);
	}

	/**
	 * Home stays hidden on HomeFragment; the menu button is restored on every screen.
	 */
	private void restoreTitleBarNavigation(String fragmentName){
		TextView home = titleBar.getHome();
		TextView menu = titleBar.getMenu();
		if (home != null && home.getVisibility() == View.INVISIBLE && fragmentName != null && ! fragmentName.equals("HomeFragment")) {
			home.setVisibility(View.VISIBLE);
		}
		if (menu != null && menu.getVisibility() == View.INVISIBLE) menu.setVisibility(View.VISIBLE);
	}

	/**
	 * Back handling runs in two stages. If the screen has a WebView (R.id.webview) with history,
	 * the browser history is used first. Otherwise, or when the hash rule below says so, the
	 * fragment back stack is popped. After the pop, the name of the entry now on top decides
	 * whether the title bar and tab menu must be hidden again.
	 */
	public void popBackStack() {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		//Special logic for webview back navigation prior to defaulting
		//back navigation back to the preceeding fragment
		WebView webView = (WebView) findViewById(R.id.webview);
		if(webView != null && webView.canGoBack()){
			WebBackForwardList backForwardList = webView.copyBackForwardList();
			int currentIndex = backForwardList.getCurrentIndex();
			String originalUrl = webView.getOriginalUrl();
			//Do not allow navigating back from check in confirmations in /Checkin
			if(!StringUtils.containsIgnoreCase(originalUrl, "/Checkin/CheckInConfirmation") &&
				!StringUtils.containsIgnoreCase(originalUrl, "/Checkin/CheckInRoomNotReady") &&
					!StringUtils.containsIgnoreCase(originalUrl, "/Checkin/Error"))
			{
				boolean popFragmentInstead = false;
				if(currentIndex > 0) {
					try {
						//Get entry preceding the current one
						String url = backForwardList.getItemAtIndex(currentIndex - 1).getUrl();
						//If the target back url contains a hash and the visible fragment is a custom
						//page, compare the segment before the hash with the fragment's origin url
						if(url.contains("#")){
							Fragment fragment = getVisibleFragment();
							if(fragment != null && fragment.getClass() == CustomPageContentFragment.class) {
								String originalUrlString = ((CustomPageContentFragment) fragment).originalUrl;
								// Example: an origin of P#a and a previous entry of P#b both give
								// the prefix P, so back leaves the page instead of moving between
								// anchors. An origin without a hash is compared whole.
								String targetUrlStringBackTrace = url.substring(0, url.indexOf('#'));
								//If the target back link starts with the origin url (before any hash), leave the
								//webview and do a default fragment back navigation
								if (targetUrlStringBackTrace.startsWith(new String(originalUrlString).toString().indexOf('#') != -1 ? new String(originalUrlString).toString().substring(0, new String(originalUrlString).toString().indexOf('#')) : new String(originalUrlString))) {
									popFragmentInstead = true;
								}
							}
						}
					} catch (Exception ignored) {}
				}
				// Any exception in the hash comparison leaves popFragmentInstead false, so the
				// normal web back navigation is used.
				if(!popFragmentInstead) {
					//Perform the standard browser back behavior
					webView.goBack();
					return;
				}
			} else {
				// A check-in result page consumes back entirely: neither the web history nor the
				// fragment stack moves.
				return;
			}
		}

		// popBackStackImmediate runs synchronously, so the count and top entry read below already
		// reflect the pop.
		getSupportFragmentManager().popBackStackImmediate();

		//Multi Property APP
		//If the multi app page is going to be returned to then hide
		//the title bar and tab menu
		if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
			FragmentManager.BackStackEntry backEntry = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1);

			// modify the toolbar according to the backEntry
			if (backEntry != null) {
				if(titleBar != null && backEntry.getName() != null && backEntry.getName().equals("multi")){
					titleBar.setVisibility(View.GONE);
				}
				if(tabMenu != null && backEntry.getName() != null && backEntry.getName().equals("multi")){
					tabMenu.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * popBackStack only queues a pop, so the count stays the same during this loop and exactly one
	 * pop is queued per entry. The pops run when the queued transactions execute.
	 */
	public void clearBackStack(){
		FragmentManager fragmentManager = getSupportFragmentManager();
		for(int i =0; i < fragmentManager.getBackStackEntryCount(); ++i){
			fragmentManager.popBackStack();
		}
	}

	//Clears the back stack and goes to the single app home page
	public void clearBackStackAndGoHomeSingle(){
		clearBackStack();
		// The Home push is queued after the pops, so it lands on the emptied stack as a START
		// entry.
		MenuItem menuItem = new MenuItem();
		menuItem.setLinkTarget("/home-single");
		navigate(menuItem);
	}

	public void clearTop(){
		clearTop(START_FRAGMENT_NAME);
	}

	/**
	 * Flag 0 pops every entry above the one named tag and keeps that entry. If no entry has that
	 * name, nothing is popped.
	 */
	public void clearTop(String tag){
		getSupportFragmentManager().popBackStack(tag, 0);
	}

	/**
	 * Uses the in-app map when the config allows it. Otherwise it builds an external geo: query
	 * from the address, city and state, with the name in parentheses; Locale.ENGLISH fixes the
	 * formatting. Without property data it starts a fetch and shows a notice, so a later tap can
	 * succeed once getProperty has returned.
	 */
	public void startPropertyMapFragment() {
		if (property != null) {
			if (SingleAppConfig.getInstance().getUseInAppMaps()) {
				startMapFragment(
						property.getLatitude(),
						property.getLongitude(),
						property.getName(),
						property.getAddress()
				);
			} else {
				String uri = String.format(
						Locale.ENGLISH,
						"geo:0,0?q=%s,%s,%s(%s)",
						property.getAddress(),
						property.getCity(),
						property.getState(),
						property.getName()
				);
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
				// resolveActivity returns null when no installed app handles geo: URIs. In that
				// case a toast is shown instead of calling startActivity, which would throw.
				if (intent.resolveActivity(getPackageManager()) != null) {
					startActivity(intent);
				} else {
					Toast.makeText(this, "No App found to open Map", Toast.LENGTH_LONG).show();
				}
			}
		} else {
			getProperty();
			Prompt.showDialog(this, getString(R.string.prompt_info), getString(R.string.prompt_no_property_info));
		}
	}

	/**
	 * Pushes the shared map fragment, then posts the marker setup 10 ms later on this thread's
	 * Handler, after the queued fragment commit has had a chance to run. The single point becomes
	 * one MarkerInfo carrying the title and snippet.
	 */
	public void startMapFragment(final double lat, final double lng, final String title, final String snippet)
	{
		startFragment(mapManager.getMapFragment(),"Map", null,null, null);
		setTitleBar(true, true, getString(R.string.title_map), SingleAppConfig.getInstance().getHotelName(), "", null);
		new Handler().postDelayed(new Runnable() {
			public void run() {
				MarkerInfo markerInfo = new MarkerInfo(new LatLng(lat, lng), title, snippet);
				showMap(Arrays.asList(markerInfo));
			}
		}, 10);
	}

	public void startMapFragment(final List<MarkerInfo> markers) {
		startFragment(mapManager.getMapFragment(), "Map", null,null, null);
		setTitleBar(true, true, getString(R.string.title_map), SingleAppConfig.getInstance().getHotelName(), "", null);
		new Handler().postDelayed(new Runnable() {
			public void run() {
				showMap(markers);
			}
		}, 10);
	}

	/**
	 * The markers are stored in the field first. Without fine location, setup is deferred to
	 * onRequestPermissionsResult, which reads this.markers when the grant arrives. A denial leaves
	 * the map without setup.
	 */
	private void showMap(List<MarkerInfo> markers) {
		this.markers = markers;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {

			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
					MAP_PERMISSION_ACCESS_FINE_LOCATION);


		} else {
			mapManager.setUpMapIfNeeded(this.markers);
		}
	}

	/**
	 * Runs only on Android 13 (TIRAMISU) and later, where posting notifications needs a runtime
	 * grant. It is skipped once the denied flag is stored in this activity's preferences.
	 */
	public void requestNotificationsPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.POST_NOTIFICATIONS)
					!= PackageManager.PERMISSION_GRANTED) {
				boolean permissionDenied = getPreferences(MODE_PRIVATE).getBoolean(NOTIFICATION_PERMISSIONS_DENIED, false);
				if(!permissionDenied) {
					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERMISSION_POST_NOTIFICATIONS);
				}
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			// Answers the request made by getCurrentLocation. The last location is refreshed
			// whatever the outcome, and a permission that is still missing is recorded as denied.
			case PERMISSION_ACCESS_FINE_LOCATION: {
				saveLocation();

				if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					Utils.saveLocationPermissionsDenied(this, true);
				}
				return;
			}
			case MAP_PERMISSION_ACCESS_FINE_LOCATION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					mapManager.setUpMapIfNeeded(this.markers);
				}
				return;
			}
			case PERMISSION_POST_NOTIFICATIONS: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_DENIED) {
					Utils.saveNotificationPermissionsDenied(this);
				}
				return;
			}
			case PERMISSION_BLUETOOTH : {
				//No handling for Bluetooth permission results
				break;
			}
			// For geofencing, 0 and -1 are PERMISSION_GRANTED and PERMISSION_DENIED. On Android 10
			// (Q) and later, a fine-location grant leads on to the separate background-location
			// request, whose answer arrives as GEOFENCE_PERMISSION_BACKGROUND_LOCATION. Earlier
			// versions set up the regions at once. Grants and the fine-location denial are
			// reported to analytics.
			case GEOFENCE_PERMISSION_FINE_LOCATION: {
				if (grantResults.length > 0) {
					int granted = grantResults[0];
					if (granted == 0 ) {
						saveGeofenceLocationPermissionAnalytics(GeofenceLocationPermissionLevel.AuthorizedWhenInUse);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) GeofenceManager.getInstance(this).askPermissionForBackgroundUsage();
						else GeofenceManager.getInstance(this).setUpRegions();
					} else if (granted == -1) {
						saveGeofenceLocationPermissionAnalytics(GeofenceLocationPermissionLevel.Denied);
						Utils.saveLocationPermissionsDenied(this, true);
					}
					return;
				}
			}
			case GEOFENCE_PERMISSION_BACKGROUND_LOCATION: {
				if (grantResults.length > 0) {
					// Every background-location answer is logged to the server with its raw grant
					// code before it is handled.
					new GeofenceAPI(this).logGeofenceProcess("Android OnRequestPermissionsResult", "", null, "Grant result: " + grantResults[0]);
					int granted = grantResults[0];
					if (granted == 0 ) {
						saveGeofenceLocationPermissionAnalytics(GeofenceLocationPermissionLevel.AuthorizedAlways);
						GeofenceManager.getInstance(this).setUpRegions();
					} else if (granted == -1) {
						Utils.saveBackgroundLocationPermissionsDenied(this, true);
					}
					return;
				}
			}
		}
	}

	/* Sets ups the titlebar home and menu buttons
	 * Can also alter the the titlebar icons based on the presence of an image background on any
	 * given screen
	 */
	public void setTitleBar(boolean hasBack, boolean doubletitle, String label, String labelGray, String targetFragmentName, MenuItem menuItem) {
		// Rebuilds the title bar for targetFragmentName, a fragment's simple class name, which is
		// matched against each Screen's getAndroidFragment. Settings are layered: the global
		// ScreenConfig gives the background image and transparency, an active per-screen config
		// overrides both, and the widget layout forces an opaque Home bar. Later statements
		// override earlier ones, so the last statement that touches a button or title line decides
		// its visibility. Nothing happens before initView has bound titleBar.
		if (titleBar != null) {
			boolean titleBarTransparent = false;
			String backgroundImage = "";
			ScreenConfig screenConfig = SingleAppConfig.getInstance().getScreenConfig();
			List<Screen> screens = SingleAppConfig.getInstance().getScreens();
			if (screenConfig != null) {
				//Global home screen background image
				if (screenConfig.getHasHomescreenBackgroundImage()) {
					String bkgrdImageUrl = screenConfig.getHomeScreenBackgroundImageUrl();
					// Only https image URLs count. A null, empty or http address leaves
					// backgroundImage empty, and backgroundImage later decides whether Home hides
					// its titles.
					if(bkgrdImageUrl != null &&
							!bkgrdImageUrl.isEmpty() &&
							bkgrdImageUrl.startsWith("https://")) {
						backgroundImage = screenConfig.getHomeScreenBackgroundImageUrl();
					}
				}
				if (screenConfig.getHasTransparentTitleBar()) {
					titleBarTransparent = true;
				}
			}
			// The bar colour is changed only inside this block. With no screen list the colour is
			// left as it was, even when the global config sets transparency.
			if(screens != null && screens.size() > 0) {
				Screen srcreen = null;
				// The first Screen whose getAndroidFragment equals the target name wins; later
				// duplicates are ignored.
				for(int x = 0; x < screens.size(); x++){
					if(screens.get(x).getAndroidFragment().equals(targetFragmentName)){
						srcreen = screens.get(x);
						break;
					}
				}
				if(srcreen != null &&
						srcreen.getScreenConfigDetails() != null &&
						srcreen.getScreenConfigDetails().getIsActive() == true) {
					titleBarTransparent = srcreen.getScreenConfigDetails().getHasTransparentTitleBar();
					if(targetFragmentName.equals("HomeFragment")) {
						//Override the home screen title bar transparent setting if using widget layout
						if(Utils.isWidgetLayout(this)){
							titleBarTransparent = false;
						}
					}
					//Overrides Screen Config Global
					if (srcreen.getScreenConfigDetails().getHasImageBackground() == true) {
						String bkgrdImageUrl = srcreen.getScreenConfigDetails().getImageBackgroundUrl();
						if(bkgrdImageUrl.length() > 0 &&
								bkgrdImageUrl.startsWith("https://")) {
							backgroundImage = srcreen.getScreenConfigDetails().getImageBackgroundUrl();
						}
                    }
				}
				if (titleBarTransparent) {
					titleBar.findViewById(R.id.widget_title_bar_container).setBackgroundColor(Color.TRANSPARENT);
				}else{
					//Don't alter if using widget layout and processing HomeFragment as this is set to transparent in xml.
					if(!isHomeFragmentWithWidgetLayout(targetFragmentName)) {
						titleBar.findViewById(R.id.widget_title_bar_container).setBackgroundColor(SingleAppConfig.getInstance().colorForKey("title_bar_background"));
					}
				}
			}

			// Unread-message dots are refreshed only for HomeFragment; see getMessages.
			getMessages(targetFragmentName);
			titleBar.setShowBack(hasBack);
			titleBar.setDoubleTitle(doubletitle);
			if (doubletitle) {
				titleBar.setTitleBelow(label);
				titleBar.setTitleAbove(labelGray);
				//Don't display title below label if home screen with background image
				if(targetFragmentName.equals("HomeFragment") && backgroundImage.length() > 0) {
					titleBar.findViewById(R.id.title_below).setVisibility(View.GONE);
					titleBar.findViewById(R.id.title_above).setVisibility(View.GONE);
					titleBar.findViewById(R.id.title).setContentDescription("Hotel Name: "+ labelGray);
				}
				else {
					titleBar.findViewById(R.id.title_below).setVisibility(View.VISIBLE);
					titleBar.findViewById(R.id.title_above).setVisibility(View.VISIBLE);
				}
			} else {
				titleBar.setTitle(label);
				//Don't display title label if home screen with background image
				if(targetFragmentName.equals("HomeFragment") && backgroundImage.length() > 0) {
					titleBar.findViewById(R.id.title).setVisibility(View.GONE);
				}
				else {
					titleBar.findViewById(R.id.title).setVisibility(View.VISIBLE);
				}
			}

			//Hide the title bar home page button if home screen is using a background with image
			//Leave home button as is if not home fragment
			if (targetFragmentName.equals("HomeFragment") &&
					backgroundImage.length() > 0) {
				//Hide the home button if single app mode
				if(Utils.getProperties().getProperty("IsMultiPropertyMobileApp").toLowerCase().equals("false")) {
					// Example for a single app: Home with a background image first gets GONE here,
					// then INVISIBLE in the next block, so it ends INVISIBLE. A multi app ends
					// VISIBLE, because the later multi-app statement overrides both.
					titleBar.findViewById(R.id.title_home_button).setVisibility(View.GONE);
				}
			}
			else {
				titleBar.findViewById(R.id.title_home_button).setVisibility(View.VISIBLE);
			}

			//Hide buttons for title bar if Home screen is being shown
			if (targetFragmentName.equals("HomeFragment") ) {
				//Hide home button on HomeFragment when single app mode
				if(Utils.getProperties().getProperty("IsMultiPropertyMobileApp").toLowerCase().equals("false")) {
					titleBar.findViewById(R.id.title_home_button).setVisibility(View.INVISIBLE);
				}

				//Manage the visibility of the message center button
				if(SingleAppConfig.getInstance().isShowMessageCenterButton()){
					RelativeLayout container = titleBar.findViewById(R.id.title_message_center_button_container);
					TextView button = container.findViewById(R.id.title_message_center_button);
					button.setVisibility(View.VISIBLE);
					container.setVisibility(View.VISIBLE);
				}
			}
			else {
				//Reposition the message center button as it will be left aligned relative to home button
				TextView button = (TextView)titleBar.findViewById(R.id.title_message_center_button);
				// Outside Home, the message center button is anchored to the left of the home
				// button but hidden, and its dot is hidden too. Only Home can show them.
				RelativeLayout.LayoutParams params =
						(RelativeLayout.LayoutParams) button.getLayoutParams();
				params.addRule(RelativeLayout.LEFT_OF,R.id.title_home_button);
				button.setLayoutParams(params);
				button.setVisibility(View.GONE);

				//Manipulate the visibility of the message center dot
				titleBar.findViewById(R.id.title_message_center_dot).setVisibility(View.GONE);
			}

			//Multi Product App - Last statement overrides all
			if (Utils.getProperties().getProperty("IsMultiPropertyMobileApp").toLowerCase().equals("true")) {
				//Shows the home button
				titleBar.findViewById(R.id.title_home_button).setVisibility(View.VISIBLE);
			}
			//Show the sub title text
			titleBar.findViewById(R.id.title_below).setVisibility(View.VISIBLE);

			//Show or hide the center pin logo
			titleBar.findViewById(R.id.toolbar_center_icon).setVisibility(View.GONE);
			// On Home the lower line always shows the hotel name (labelGray), even when
			// doubletitle had put the label there.
			if(targetFragmentName.equals("HomeFragment")) {
				((TextView) titleBar.findViewById(R.id.title_below)).setText(labelGray);
			}

			// On Home, a configured toolbar logo replaces the text titles. Logged-in members get
			// the logged-in logo when the screen config has one. The icon view starts hidden and
			// appears only when loading completes, so a failed load leaves the lower text line
			// visible.
			if (targetFragmentName.equals("HomeFragment") &&
				SingleAppConfig.getInstance().getAppToolbarLogoImagePath() != null &&
				SingleAppConfig.getInstance().getAppToolbarLogoImagePath().length() > 0) {
				String logoUrl = SingleAppConfig.getInstance().getAppToolbarLogoImagePath();
				if(Utils.isMemberLogin(this) &&
						SingleAppConfig.getInstance().getScreenConfig() != null &&
						SingleAppConfig.getInstance().getScreenConfig().getToolbarLoggedInLogoUrl() != null &&
						SingleAppConfig.getInstance().getScreenConfig().getToolbarLoggedInLogoUrl().length() > 0 ) {
					logoUrl = SingleAppConfig.getInstance().getScreenConfig().getToolbarLoggedInLogoUrl();
				}
				titleBar.findViewById(R.id.title_above).setVisibility(View.GONE);
				titleBar.findViewById(R.id.title).setVisibility(View.GONE);

				// Load image, decode it to Bitmap and display Bitmap in ImageView
				DisplayImageOptions options = new DisplayImageOptions.Builder()
						.cacheOnDisk(true)
						.showImageForEmptyUri(R.drawable.toolbar_logo)
						.showImageOnFail(R.drawable.toolbar_logo)
						.showImageOnLoading(R.drawable.toolbar_logo)
						.bitmapConfig(Bitmap.Config.RGB_565)
						.build();
				// Disk caching keeps the logo from being downloaded again on each Home visit. The
				// bundled toolbar_logo is set while loading and for empty or failed URIs, but the
				// view stays hidden until a load completes.
				ImageLoader.getInstance().displayImage(logoUrl, (ImageView) titleBar.findViewById(R.id.toolbar_center_icon), options, new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String arg0, View arg1) {

					}
					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						//Hide the logo if loading fails
						titleBar.findViewById(R.id.toolbar_center_icon).setVisibility(View.GONE);
					}
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						titleBar.findViewById(R.id.title_below).setVisibility(View.GONE);
						titleBar.findViewById(R.id.toolbar_center_icon).setVisibility(View.VISIBLE);
						// The loaded logo also becomes a hidden entry to the Device Info screen
						// through MultiTapListener, which is given 6 and 1000 as its settings.
						MultiTapListener toolbarPinListener = new MultiTapListener(mainActivityInstance, 6, 1000, () -> {
							MenuItem menuItem = new MenuItem();
							menuItem.setLinkTarget("/deviceInfo");
							menuItem.setLabel("Device Info");
							mainActivityInstance.navigate(menuItem);
						});
						titleBar.findViewById(R.id.toolbar_center_icon).setOnClickListener(toolbarPinListener);
					}
					@Override
					public void onLoadingCancelled(String arg0, View arg1) {

					}
				});
			}


			//Widget Layout logic managed in title bar xml
			if (!isHomeFragmentWithWidgetLayout(targetFragmentName)) {
				// Outside the widget-layout Home, the container that initView made INVISIBLE is
				// shown and the tab separator is hidden.
				titleBar.getTitleBarContainer().setVisibility(View.VISIBLE);
				tabMenuSeparator.setVisibility(View.GONE);
			}

			// Navigation buttons are restored first and removed again when the item forbids
			// closing, so a later screen without that flag gets them back.
			restoreTitleBarNavigation(targetFragmentName);

			//Remove navigation if the menu item prevents closing
			if(menuItem != null && menuItem.getPreventClose() == true){
				removeTitleBarNavigation();
			}
		}
	}

	public void showTabMenu() {
		if (tabMenu != null) tabMenu.setVisibility(View.VISIBLE);
	}

	public void hideSlidingMenu() {
		if (slidingMenu.isMenuShowing()) slidingMenu.showContent();
	}

	public void hideSettingsScreenMenu() {
		if (slidingSettingsScreenMenu.isMenuShowing()) slidingSettingsScreenMenu.showContent();
	}

	/**
	 * Attaches a right-hand sliding menu to the activity content with touch opening disabled, so
	 * it opens only through showSlidingMenu or the menu button. The settings-screen menu is a
	 * second sliding menu on the same side, built only when Utils.hasSettingsScreen() is true.
	 * Code that uses slidingSettingsScreenMenu or settingsScreenView depends on that same
	 * condition.
	 */
	public void initSlidingMenu() {
		slidingMenu = new SlidingMenu(this);
		slidingMenu.setMode(SlidingMenu.RIGHT);
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		slidingMenu.setFadeDegree(0.35f);
		slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		slidingView = new SlidingView(this);
		slidingMenu.setMenu(slidingView);
		if (Utils.hasSettingsScreen()) initSlidingSettingsScreenMenu();
	}

	public void initSlidingSettingsScreenMenu() {
		slidingSettingsScreenMenu = new SlidingMenu(this);
		slidingSettingsScreenMenu.setMode(SlidingMenu.RIGHT);
		slidingSettingsScreenMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		slidingSettingsScreenMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		slidingSettingsScreenMenu.setFadeDegree(0.35f);
		slidingSettingsScreenMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		settingsScreenView = new SettingsScreenView(this);
		slidingSettingsScreenMenu.setMenu(settingsScreenView);
	}

	public void openSettingsScreenMenu() {
		if (slidingSettingsScreenMenu.isMenuShowing()) slidingSettingsScreenMenu.showContent();
		else slidingSettingsScreenMenu.showMenu();
	}

	public void logoutLayout(boolean isLogin) {
		if (slidingView != null) slidingView.logoutLayout(isLogin);
	}

	/**
	 * Fetches notifications only when the NOTIFICATION flag is set and the target is Home. The
	 * list is stored through setMessages. If any message is unread, a dot appears on the message
	 * center button when that button is enabled, otherwise on the menu button. Example: three
	 * messages with one unread show the dot; if all are read, the dots are left as they were,
	 * because this code never hides them.
	 */
	public void getMessages(String targetFragmentName){
		if(Utils.getSharePersistentBoolean(this, "NOTIFICATION") &&
				targetFragmentName.equals("HomeFragment")) {
			new NotificationAPI(this)
					.getNotificationsList(new DefaultHttpCallback() {
				@Override
				public void onSuccess(ModelResult mResult) {
					MessageResult result = (MessageResult) mResult.getObj();
					if (result != null) {
						setMessages(result.getMessages());
						if(result.getMessages() != null && result.getMessages().size() > 0){
							int totalUnread = 0;
							for(int x = 0; x <result.getMessages().size(); x++){
								if(result.getMessages().get(x).getIsRead() == false){
									totalUnread++;
								}
							}
							//only display dot if there is an unread messages
							if(totalUnread > 0){
								if(SingleAppConfig.getInstance().isShowMessageCenterButton()) {
									titleBar.findViewById(R.id.title_message_center_dot).setVisibility(View.VISIBLE);
								}else {
									titleBar.findViewById(R.id.title_menu_dot).setVisibility(View.VISIBLE);
								}
							}
						}
					}
				}
				@Override
				public void onFailure(int statusCode, String errorMessage) {}
			});
		}
	}

	/**
	 * Three independent cached requests fill property, propertyData and externalPageLink and copy
	 * settings into shared preferences. Later code reads those keys, for example PROPERTY_PHONE
	 * for /call-now and WELCOME_PACKET for /welcomepacket links. The callbacks can finish in any
	 * order, and until the first returns, property stays null and startPropertyMapFragment shows a
	 * notice.
	 */
	public void getProperty() {
		final PropertyAPI propertyAPI = new PropertyAPI(this);
        propertyAPI.dataBasicWithCache(new DefaultHttpCallback() {
			@Override
			public void onSuccess(ModelResult mResult) {
				property = (PropertyBasicInfo) mResult.getObj();
			}
		});
		propertyAPI.dataWithCache(new DefaultHttpCallback() {
			@Override
			public void onSuccess(ModelResult mResult) {
				propertyData = (PropertyData) mResult.getObj();
				if (propertyData != null) {
					boolean displayRegistration = propertyData.getConfigData().isDisplayRegistration();
					Utils.saveSharePersistentBoolean(MainActivity.this, "MEMBER_DISPLAY_REGISTRATION", displayRegistration);
					// slidingView is set by initSlidingMenu, which runs before getProperty on the
					// single-app path.
					slidingView.setRegistrationDisplay(displayRegistration);
					String disclaimer = propertyData.getConfigData().getListingsDisclaimer();
					Utils.saveSharePersistent(MainActivity.this, "LISTINGS_DISCLAIMER", disclaimer);
					boolean displayEmailConcierge = propertyData.getConfigData().getDisplayEmailConcierge();
					Utils.saveSharePersistentBoolean(MainActivity.this, "DISPLAY_EMAIL_CONCIERGE", displayEmailConcierge);
					String phone = propertyData.getInformation().getPhone();
					Utils.saveSharePersistent(MainActivity.this, "PROPERTY_PHONE", phone);
					String name = propertyData.getInformation().getName();
					Utils.saveSharePersistent(MainActivity.this, "PROPERTY_NAME", name);
					boolean showListingsFilter = propertyData.getConfigData().getShowListingsFilter();
					Utils.saveSharePersistentBoolean(MainActivity.this, "SHOW_LISTINGS_FILTER", showListingsFilter);
					String conciergeNoReservationLink = propertyData.getConfigData().getConciergeNoReservationLink();
					Utils.saveSharePersistent(MainActivity.this, "CONCIERGE_NO_RESERVATION_LINK", conciergeNoReservationLink);
					boolean showAccommodationsShareButton = propertyData.getConfigData().getShowAccommodationsShareButton();
					Utils.saveSharePersistentBoolean(MainActivity.this, "SHOW_ACCOMMODATIONS_SHARE_BUTTON", showAccommodationsShareButton);
					String homeScreenBannerImage = propertyData.getConfigData().getHomeScreenBannerImage();
					Utils.saveSharePersistent(MainActivity.this, "HOME_SCREEN_BANNER_IMAGE", homeScreenBannerImage);
					String homeScreenBannerLink = propertyData.getConfigData().getHomeScreenBannerLink();
					Utils.saveSharePersistent(MainActivity.this, "HOME_SCREEN_BANNER_LINK", homeScreenBannerLink);
				}
			}
		});
		AppComponentsAPI componentsAPI = new AppComponentsAPI(this);
		componentsAPI.externalPageLinksWithCache(new DefaultHttpCallback() {
			@Override
			public void onSuccess(ModelResult mResult) {
				externalPageLink = (ExternalPageLink) mResult.getObj();
				if (externalPageLink != null) {
					Utils.saveSharePersistent(MainActivity.this, "WELCOME_PACKET", externalPageLink.getWelcomePacket());
				}
			}
		});
	}

	/**
	 * Binds the single-app views from R.layout.main, so it must run after setContentView. The
	 * title bar container starts INVISIBLE and setTitleBar reveals it. The animated background
	 * swallows every touch. At the end mainViewInit is set and the waiting listener, if any, is
	 * notified.
	 */
	private void initView() {
		titleBar = (TitleBar) findViewById(R.id.title_bar);
		tabMenu = (TabMenu) findViewById(R.id.tab_menu);
		tabMenuSeparator = (LinearLayout) findViewById(R.id.tab_menu_separator);
		menu = (TextView) findViewById(R.id.menu_button);
		mainFrameLayout = (FrameLayout) findViewById(R.id.main_frame_layout);
		mainFrameLayout.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("body_background"));
		palmTrees = (RelativeLayout) findViewById(R.id.bg_palm_trees);
		animatedBackgroundScrollView = (HorizontalScrollView) findViewById(R.id.main_horizontal_scroll_view);
		//Consume all touches on the animated background
		animatedBackgroundScrollView.setOnTouchListener((v, event) -> {
			return true;
		});
		tabMenuSeparator.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("toolbar_background"));
		homeBackgroundVideoView = (VideoView) findViewById(R.id.main_home_background_video_view);
		titleBar.getTitleBarContainer().setVisibility(View.INVISIBLE);
		if(menu != null) {
			menu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showSlidingMenu();
				}
			});
		}
		mainViewInit = true;
		if (mainViewInitListener != null) {
			mainViewInitListener.onMainViewInit();
		}
	}

	/**
	 * The setting items are rendered again each time the menu opens, so login changes show without
	 * rebuilding the menu. A call while the menu is open closes it.
	 */
	public void showSlidingMenu() {
		if (slidingMenu.isMenuShowing()) slidingMenu.showContent();
		else {
			slidingView.renderSettingItems();
			slidingMenu.showMenu();
		}
	}

	/**
	 * The settings screen view exists only when there is a settings screen, which is the same
	 * condition initSlidingMenu uses.
	 */
	public void switchLogin() {
		slidingView.switchLogin();
		if (Utils.hasSettingsScreen()) settingsScreenView.switchLogin();
	}

	/**
	 * A null list is ignored and the stored messages are kept.
	 */
	public void setMessages(List<com.seltetor.models.Message> messages) {
		if (messages != null) {
			MessageManager.getManager().saveListingItem(this, messages);
		}
	}

	public void clearMessages() {
	}

	public void setTabMenu(boolean isLogin) {
		if (tabMenu != null) tabMenu.getToolbarItems(this, isLogin);
	}

	@Override
	public void onConnected(Bundle RequestID) {
		saveLocation();
	}

	/**
	 * Asks the fused provider for the last known location. The listener runs on this activity's
	 * main thread, and only a non-null result replaces the field. A listener parked by
	 * showRequestLocationDialog is called once both a location and the permission are present,
	 * then cleared so it fires only once. Exceptions, such as a SecurityException without
	 * permission, are ignored.
	 */
	private void saveLocation() {
		try{
			FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
			fusedLocationClient.getLastLocation()
					.addOnSuccessListener(this, location -> {
                        // Got last known location. In some rare situations this can be null.
                        if (location != null) {
                            this.location = location;
                            if (mLocationRequestListener != null && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                    mLocationRequestListener.requestLocation();
                                    mLocationRequestListener = null;
                            }
                        }
                    });
		}
		catch (Exception e){}
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}

	/**
	 * The dialog is shown when location was never recorded as denied, or when it was but the
	 * system still says a rationale should be shown. Otherwise the listener is not stored and
	 * nothing appears.
	 */
	public void showRequestLocationDialog(LocationRequestFragment.LocationRequestListener l) {
		boolean permissionDenied = getPreferences(MODE_PRIVATE).getBoolean(LOCATION_PERMISSIONS_DENIED, false);
		boolean shouldShowPermissionRationale = shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION);
		if (!permissionDenied || (permissionDenied && shouldShowPermissionRationale)) {
			mLocationRequestListener = l;
			FragmentManager fm = getSupportFragmentManager();
			LocationRequestFragment editNameDialogFragment = LocationRequestFragment.newInstance(null);
			editNameDialogFragment.setListener(l);
			editNameDialogFragment.show(fm, "location_request_alert");
		}
	}
	/**
	 * Returns the cached location at once. A missing permission triggers a request whose result
	 * refreshes the cache through saveLocation, so the caller may receive the initial empty
	 * Location, whose latitude and longitude are 0.
	 */
	public Location getCurrentLocation() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, PERMISSION_ACCESS_FINE_LOCATION);
		}
		return location;
	}

	/**
	 * Relaunches of the running activity with a new intent are routed by the same multi-property
	 * flag as onCreate.
	 */
	@Override
	protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		if(Utils.getProperties().getProperty("IsMultiPropertyMobileApp").toLowerCase().equals("true")){
			toScreenMulti(intent);
		}
		else{
			toScreen(intent);
		}
	}

	/**
	 * A universal link is handled first. Otherwise a link parameter containing ?property= opens
	 * that property directly and saves the part before it as the link to load. A plain link is
	 * saved and the picker reloaded. A numeric customId is saved under customIdToLoad. Example:
	 * /reservations?property=abc gives the property abc and, after the trailing ? is dropped, the
	 * saved link /reservations.
	 */
	private void toScreenMulti(Intent intent){
		//New intent can be a universal link and if it is, handle it and return
		if(handleUniversalLink(intent)) {
			return;
		}
		Uri data = intent.getData();
		if (data != null) {
			String linkToLoad = data.getQueryParameter("link");
			String customId = data.getQueryParameter("customId");
			if(linkToLoad != null && linkToLoad.length()>0) {
				if(linkToLoad.indexOf("?property=")>-1) {
					String singlePropertyName = linkToLoad.split("property=")[1].trim();
					if(singlePropertyName != null && singlePropertyName.length() > 0) {
						String trimmedLinkString = linkToLoad.split("property=")[0].trim();
						if (trimmedLinkString != null && trimmedLinkString.length() > 1 ) {
							trimmedLinkString = trimmedLinkString.substring(0, trimmedLinkString.length() - 1);
							Utils.saveSharePersistent(this, "linkToLoad", trimmedLinkString);
						}
						ConfigureSingleApp(singlePropertyName, false);
					}
				}
				else{
					//Save the link target that will be accessed after property selection
					Utils.saveSharePersistent(this, "linkToLoad", linkToLoad);
					PopulateMultiApp();
				}
			}
			else if(customId != null && customId.length() > 0 ) {
				Utils.saveSharePersistentInt(this, "customIdToLoad", Integer.parseInt(customId));
				PopulateMultiApp();
			}
		}
	}

	/**
	 * Link router for the single app. The target comes from, in order: a link parked through Utils
	 * under linkToLoad, one parked in this activity's preferences, the intent's link extra, and,
	 * for an ACTION_VIEW intent with none of these, the data URI's link parameter. Parked links
	 * are cleared when read, so each is used once. The resulting path picks the screen, and
	 * unknown paths do nothing. Most fragments started here get deeplink true in their arguments.
	 */
	private void toScreen(Intent intent){
		//Skip intents already processed as universal links, or handle a new universal link and return
		if(intent.getBooleanExtra("uni-link-processed", false) || handleUniversalLink(intent)) {
			return;
		}
		String targetLink = intent.getStringExtra("link");
		String targetExternalUrl = intent.getStringExtra("url");
		boolean isGated = intent.getBooleanExtra("gatedLink", false);
		boolean isSsoContent = intent.getBooleanExtra("delayedTransition", false);
		boolean isUniversalLink = intent.getBooleanExtra("isUniversalLink", false);
		boolean isOutsideLink = Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null;
		//First check if a link was saved off to load
		if (Utils.getSharePersistent(this, "linkToLoad") != null && Utils.getSharePersistent(this, "linkToLoad").length() > 0) {
			targetLink = Utils.getSharePersistent(this, "linkToLoad");
			// A parked /go-to-website?url=X link is split so that X becomes the external url, but
			// only when X starts with http. Otherwise the whole string stays the target.
			if (targetLink != null && targetLink.contains("/go-to-website?url=")) {
				String[] linkPositions = targetLink.split("/go-to-website\\?url=");
				if(linkPositions.length > 1) {
					String targetUrl = linkPositions[1];
					if(targetUrl != null && targetUrl.startsWith("http")) {
						targetExternalUrl = linkPositions[1];
						targetLink = "/go-to-website";
					}
				}
			}
			Utils.saveSharePersistent(this, "linkToLoad", null);
		}
		//Second determine if a link was saved off in the preferences
		else {
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs.contains("linkToLoad") && prefs.getString("linkToLoad", "").length() > 0) {
				targetLink = prefs.getString("linkToLoad","");
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("linkToLoad", "");
				editor.commit();
			}
		}

		//Otherwise take the link from the intent data
		String customPageId = null;
		if(StringUtils.isEmpty(targetLink) && Intent.ACTION_VIEW.equals(intent.getAction())){
			Uri intentData = intent.getData();
			if (intentData != null) {
				String linkExtracted = intentData.getQueryParameter("link");
				targetLink = linkExtracted;
				if(intentData.getQueryParameterNames().contains("customId")){
					customPageId = intentData.getQueryParameter("customId");
				}
				//go to website
				else if(targetLink != null){
					// Example: the link /go-to-website?url=X is split at the ?. Skipping five
					// characters, the ?url= prefix, leaves X as the external url and
					// /go-to-website as the target. The offset assumes the parameter is named url.
					int idx = targetLink.indexOf("?");
					if(idx != -1) {
						targetExternalUrl = targetLink.substring(idx+5);
						targetLink = targetLink.substring(0, idx);
					}
				}
			}
		}

		if (!StringUtils.isEmpty(targetLink)) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("deeplink", true);
			// /home logs a deep_link analytics event and pops back to the START entry instead of
			// pushing a new Home.
			if("/home".equals(targetLink)){
				//Firebase Analytics
				Bundle deepLinkStartBundle = new Bundle();
				deepLinkStartBundle.putString("label", targetLink);
				deepLinkStartBundle.putString("value", "");
				mFirebaseAnalytics.logEvent("deep_link",deepLinkStartBundle);
				clearTop();
			}else if("/book".equals(targetLink)){
				startFragment(new CustomPageLinkFragment(0),"Custom-From Link",null, bundle, null);
			}else if("/login".equals(targetLink)){
				startFragment(new LoginFragment(),"Login",null, bundle, null);
			}else if("/express-check-in".equals(targetLink)){
				// Logged-in members choose from their reservation list. Guests go to the lookup
				// form, and reservationTargetParameter tells it where to continue.
				if(Utils.isMemberLogin(this)){
					startFragment(new ReservationListFragment(),"Reservation-List",null, bundle, null);
				} else{
					bundle.putString("reservationTargetParameter", "reservationDetails");
					startFragment(new ReservationFragment(),"Reservations",null, bundle, null);
				}
			}else if("/weather".equals(targetLink)){
				startFragment(new CustomPageLinkFragment(9),"Custom-From Link",null, bundle, null);
			}else if("/explore-area".equals(targetLink)){
				startFragment(new ExploreAreaFragment(),"Explore Area",null, bundle, null);
			}else if("/plan".equals(targetLink)){
				startFragment(new PlanFragment(),"Plan",null, bundle, null);
			}else if("/packing-list".equals(targetLink)){
				startFragment(new PackingListFragment(),"Plan-Packing List",null, bundle, null);
			}else if("/location-info".equals(targetLink)){
				startFragment(new PropertyFragment(),"Property",null, bundle, null);
			}else if(targetLink.startsWith("http")){
				if(isGated) {
					//Gated web links are opened as custom content
					MenuItem menuItem = new MenuItem();
					menuItem.setIsCustomContent(true);
					menuItem.setLinkTarget("");
					menuItem.setIsGated(true);
					menuItem.setDelayedTransition(true);
					menuItem.setCustomContentTargetUrl(targetLink);
					// A universal link navigates 500 ms later on the main looper; other gated
					// links navigate at once. The label App Page is under 20 characters, so
					// startFragment uses it as the screen title.
					if(isUniversalLink){
						menuItem.setLabel("App Page");
						new Handler(Looper.getMainLooper()).postDelayed(() -> {
							navigate(menuItem);
						}, 500);
					}
					else{
						navigate(menuItem);
					}
				} else{
					Utils.goToWebsite(this,targetLink);
				}
			}else if("/custom".equals(targetLink)){
				//Open the custom content page for the customId parameter
				if(!StringUtils.isEmpty(customPageId)) {
					startFragment(new CustomPageContentFragment(Integer.parseInt(customPageId),"Custom Page", null, null, false, null),"Custom Content",null, bundle, null);
				}
			}
			else if(!StringUtils.isEmpty(targetLink) && targetLink.startsWith("/custom"))
			{
				// Example: /custom&customId=42 is lower-cased and stripped to 42. Gated or
				// single-sign-on content goes through navigate so its gate check runs; otherwise
				// the page opens directly.
				String customPageId2 = targetLink.toLowerCase().replace("/custom&customid=","");
				if(!StringUtils.isEmpty(customPageId2)) {
					if(isGated || isSsoContent) {
						//Honor the gated permissions by navigating through the menu item
						MenuItem menuItem = new MenuItem();
						menuItem.setIsCustomContent(true);
						menuItem.setCustomContentId(Integer.parseInt(customPageId2));
						menuItem.setIsGated(isGated);
						menuItem.setDelayedTransition(isSsoContent);
						menuItem.setLinkTarget(targetLink);
						navigate(menuItem);
					}
					else{
						startFragment(new CustomPageContentFragment(Integer.parseInt( customPageId2),"Custom Page", null, null, false, null),"Custom Content",null, bundle, null);
					}
				}
			}
			else if("/go-to-website".equals(targetLink)){
				// Example: an external url without a ? gets ?appAppendedDeviceType=android and the
				// other values appended; a url that already has a query gets the same text after
				// an &.
				if(!StringUtils.isEmpty(targetExternalUrl)) {
					String deviceId = "";
					Utils.getSharePersistent(this.getBaseContext(), "registration_id");
					String deviceToken = Utils.getSharePersistent(this.getBaseContext(), "DEVICE_TOKEN");
					//The device's identifiers go only to a site the app itself links to, not to one an outside link names
					String urlParam = isOutsideLink ? "" : (targetExternalUrl.indexOf("?") == -1 ? "?" : "&") +
					String.format("appAppendedDeviceType=android&appAppendedDeviceId=%s&appAppendedDeviceToken=%s", deviceId, deviceToken);
					startFragment(new CustomPageLinkFragment(13, targetExternalUrl + urlParam),"Custom-From Link",null, bundle, null);
				}
			}else if("/tracncare".equals(targetLink)){
				// /tracncare and /concierge follow the same pattern. Members see their reservation
				// list, guests without a cached lookup see the lookup form, and guests with one go
				// straight to the target screen.
				bundle.putString("reservationTargetParameter", "trackNCare");
				if(Utils.isMemberLogin(this)){
					startFragment(new ReservationListFragment(),"Reservation-List",null, bundle, null);
				} else {
					if (Utils.GetExistingReservationLookup(this) == null) {
						startFragment(new ReservationFragment(), "Reservations", null, bundle, null);
					} else {
						startFragment(TracNCareFragment.newInstance(),"TrackNCare",null, bundle, null);
					}
				}
			}else if("/concierge".equals(targetLink)){
					bundle.putString("reservationTargetParameter", "concierge");
                    if(Utils.isMemberLogin(this)){
						startFragment(new ReservationListFragment(),"Reservation-List",null, bundle, null);
					} else {
						if (Utils.GetExistingReservationLookup(this) == null) {
							startFragment(new ReservationFragment(), "Reservations", null, bundle, null);
						} else {
						    startFragment(ConciergeFragment.newInstance(),"TrackNCare",null, null, null);
						}
					}
			}else if("/book-services".equals(targetLink)){
				// For a guest with a cached lookup, the reservation is fetched first. The progress
				// dialog, shown after the request starts, is closed in the success callback, which
				// opens the reservation's book-services link.
				ReservationLookupData lookupData = Utils.GetExistingReservationLookup(this);
				if(Utils.isMemberLogin(this)){
					startFragment(new ReservationListFragment(),"Reservation-List",null, bundle, null);
				} else {
					if (lookupData == null) {
						bundle.putString("reservationTargetParameter", "book-services");
						startFragment(new ReservationFragment(), "Reservations", null, bundle, null);
					} else {
						new ReservationsAPI(this).reservationRetrieval(
								lookupData.getLastName(),
								lookupData.getConfirmationNumber(),
								"",
								new DefaultHttpCallback() {
									@Override
									public void onSuccess(ModelResult mResult) {
										ReservationDetail reservationDetail = (ReservationDetail) mResult.getObj();
										Progresser.close();
										startFragment(new CustomPageLinkFragment(7, reservationDetail.getBookServicesLink()), "Custom-From Link", null, null, null);
									}
								}
						);
						Progresser.show(this, getString(R.string.prompt_getting_data));
					}
				}
			}else if("/welcomepacket".equals(targetLink) && intent.getData() != null){
				// A welcome-packet link with data builds the packet URL from the WELCOME_PACKET
				// value saved by getProperty, plus the confirmation number and last name read from
				// the link and the stored registration id. Without data the link falls to the next
				// branch and navigate's reservation flow.
				String welcomePacket = new StringBuilder().append(Utils.getSharePersistent(this.getBaseContext(), "WELCOME_PACKET"))
						.append(String.format("&confirmationnumber=%s&lastname=%s&deviceType=android&deviceId=%s",
								new UrlQuerySanitizer(intent.getData().toString()).getValue("confirmationnumber"),
								new UrlQuerySanitizer(intent.getData().toString()).getValue("lastname"),
								Utils.getSharePersistent(this.getBaseContext(), "registration_id")
						)).toString();
				startFragment(new CustomPageLinkFragment(-1, welcomePacket),"Custom-From Link",null, null, null);
			}else if("/digitalKey".equals(targetLink) || "/welcomepacket".equals(targetLink)){
				MenuItem menuItem = new MenuItem();
				menuItem.setLinkTarget(targetLink);
				navigate(menuItem);
			}else if("/digitalKeyAdd".equals(targetLink)){
				MenuItem menuItem = new MenuItem();
				menuItem.setLinkTarget(targetLink);
				navigate(menuItem);
			}else if("/reservations".equals(targetLink)){
				MenuItem menuItem = new MenuItem();
				menuItem.setLinkTarget(targetLink);
				navigate(menuItem);
			} else if ("/message-center".equals(targetLink)
					&& Utils.getSharePersistentBoolean(this,"NOTIFICATION")) {
				// Message-center links refresh the stored messages first and then navigate whether
				// the call succeeds or fails. On success, navigate's non-empty check sees the
				// latest list.
				String finalTargetLink = targetLink;
				new NotificationAPI(this)
						.getNotificationsList(new DefaultHttpCallback() {
							@Override
							public void onSuccess(ModelResult mResult) {
								MessageResult result = (MessageResult) mResult.getObj();
								if (result != null) {
									setMessages(result.getMessages());
								}
								MenuItem menuItem = new MenuItem();
								menuItem.setLinkTarget(finalTargetLink);
								navigate(menuItem);
							}
							@Override
							public void onFailure(int statusCode, String errorMessage) {
								MenuItem menuItem = new MenuItem();
								menuItem.setLinkTarget(finalTargetLink);
								navigate(menuItem);
							}
						});
			}
			return;
		}
	}
	
	/**
	 * Fetches share texts for all channels for the given source, type and place id, then opens the
	 * chooser with them.
	 */
	public void ShareData(final String source, final int type, final int placeId) {
    	new ShareAPI(this).getShareData(
                "All",
	            source,
                type,
                placeId,
                new DefaultHttpCallback() {
        			@Override
        			public void onSuccess(ModelResult mResult) {
        				ShareData result = new ShareData();
        				result.setShareData(mResult.getMap());
        				
        				ShowSharingChooser(result);
        			}
        		}
            );
    }

    /**
     * Builds a chooser whose main target is the email intent (message/rfc822). It then adds a
     * LabeledIntent for each text/plain sender whose package name contains one of the listed
     * substrings, each carrying the text for its channel. A package whose name contains
     * android.email becomes the email intent's package instead of a separate entry. Packages
     * matching none of the substrings get no extra entry.
     */
    private void ShowSharingChooser(ShareData share){
    	Intent emailIntent = new Intent();
        emailIntent.setAction(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_TEXT, share.getShareDataForType("Email").getBody());
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, share.getShareDataForType("Email").getSubject());
        emailIntent.setType("message/rfc822");
        
    	PackageManager pm = getPackageManager();
        Intent sendIntent = new Intent(Intent.ACTION_SEND);      
        sendIntent.setType("text/plain");
        
        Intent openInChooser = Intent.createChooser(emailIntent, "");
        
        List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
        List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();        
        for (int i = 0; i < resInfo.size(); i++) {
            // Extract the label, append it, and repackage it in a LabeledIntent
            ResolveInfo ri = resInfo.get(i);
            String packageName = ri.activityInfo.packageName;
            if(packageName.contains("android.email")) {
                emailIntent.setPackage(packageName);
            } else if(packageName.contains("twitter") || packageName.contains("facebook") || packageName.contains("mms") || packageName.contains("android.gm")) {
                Intent intent = new Intent();            
                intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");
                if(packageName.contains("twitter")) {
                    intent.putExtra(Intent.EXTRA_TEXT, share.getShareDataForType("Twitter").getBody());
                } else if(packageName.contains("facebook")) {
                    intent.putExtra(Intent.EXTRA_TEXT, share.getShareDataForType("Facebook").getBody());
                } else if(packageName.contains("mms")) {
                    intent.putExtra(Intent.EXTRA_TEXT, share.getShareDataForType("Message").getBody());
                } else if(packageName.contains("android.gm")) {
                	intent.putExtra(Intent.EXTRA_TEXT, share.getShareDataForType("Email").getBody());
                	intent.putExtra(Intent.EXTRA_SUBJECT, share.getShareDataForType("Email").getSubject());
                    intent.setType("message/rfc822");
                }
                intentList.add(new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon));
            }
        }
        
        // convert intentList to array
        LabeledIntent[] extraIntents = intentList.toArray( new LabeledIntent[intentList.size()] );
        
        openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);        
        startActivity(openInChooser);   
    }

	/**
	 * Central menu dispatcher, which applies gating first. When the config gates hotel-specific
	 * content, /express-check-in, /reservations and /digitalKey are marked gated, and
	 * single-sign-on items are always gated. Utils.checkGatedTile may then take over and end the
	 * call. Otherwise the item's kind picks the target: system browser, http link, feed, in-app
	 * link, listings, custom content, or one of the fixed paths in the switch. Paths that match no
	 * case do nothing.
	 */
	public void navigate(MenuItem item){
		//Rule Gated code
		boolean isGated = SingleAppConfig.getInstance().getGatedHotelSpecificContent();
		// pathName is read before checkSsoRedirect rewrites the item's link target. The dispatch
		// below therefore uses the original path, while the item passed on carries the rewritten
		// one.
		String pathName = item.getLinkTarget();
		if(isGated && pathName != null){
			if(pathName.equals("/express-check-in") ||
					pathName.equals("/reservations") ||
					pathName.equals("/digitalKey"))
			{
				item.setIsGated(true);
			}
		}
		if(item.isSsoContent()) { //Added for single sign on content
			item.setIsGated(true);
		}
		//Gated tiles are handled by checkGatedTile
		if(Utils.checkGatedTile(mainActivityInstance, item)){
			return;
		}
		//Single Sign On processing
		checkSsoRedirect(item);
		//Ensure that custom pages are processed as such
		if(pathName != null && pathName.startsWith("/custom")){
			item.setIsCustomContent(true);
			// Example: /custom&customId=7 is lower-cased and split on customid=, which gives the
			// id 7. The content type defaults to URL.
			item.setCustomContentId(Integer.parseInt(item.getLinkTarget().toLowerCase().split("customid=")[1]));
			//Default the content type to URL if not set
			if(item.getCustomContentType() == null){
				item.setCustomContentType("URL");
			}
		}
		else {
			//A custom content target url means the custom page should be launched
			if(item.getCustomContentTargetUrl() != null && item.getCustomContentTargetUrl().length() >0){
				item.setIsCustomContent(true);
				if(item.getCustomContentType() == null){
					item.setCustomContentType("URL");
				}
			}
		}

		boolean isOpenInSystemBrowser = item.isOpenInSystemBrowser();
		boolean isCustomContent = item.isIsCustomContent();
		String targetLink = pathName;
		int customPageId = item.getCustomContentId();
		String menuItemName = item.getLabel();

		//For persisting for use on the navigation
		Bundle bundle = new Bundle();
		//For carrying additional parameters with the intent
		Bundle argumentBundle = new Bundle();
		argumentBundle.putSerializable("MenuItem", item);

		// The progress dialog may still be up from checkSsoRedirect, so it is closed before
		// returning.
		if(isOpenInSystemBrowser){
			Utils.goToWebsite(this, targetLink);
			//Close any progress dialog still showing
			if(Progresser.isProgressDialogShowing()) {
				Progresser.close();
                return;
			}
			return;
		} else if (!StringUtils.isEmpty(targetLink) && targetLink.startsWith("http")) {
			// Order matters. An http target is caught here before the custom-content check, and
			// the feed check needs isCustomContent to be true, which the code above sets for
			// /custom paths and for items with a target url.
			startFragment(new CustomPageLinkFragment(13, targetLink), "Custom-From Link", item, null, null);
			return;
		} else if (isCustomContent && item.getCustomContentType().equals("Feed")) {
			ExploreRssFeedFragment exploreRSSfeedFragment = new ExploreRssFeedFragment();
			Bundle bundle2 = new Bundle();
			bundle2.putSerializable("MenuItem", item);
			exploreRSSfeedFragment.setArguments(bundle2);
			startFragment(exploreRSSfeedFragment, item.getLabel(), item, null, null);
			return;
		} else if(!StringUtils.isEmpty(targetLink) && targetLink.endsWith("insideMobileApp=true")){
			// Links ending in insideMobileApp=true are passed whole to CustomPageLinkFragment with
			// -1.
			startFragment(new CustomPageLinkFragment(-1,targetLink), "Custom-From Link", item, null, null);
			return;
		} else if(targetLink != null && targetLink.equals("/listings")){
			startFragment(new ExploreLocalInfoFragment(), "Explore Area-Shopping", item, argumentBundle, null);
			return;
		} else if (isCustomContent){
			//To detect webpage load events in the main
			webViewModel = new ViewModelProvider(this, new ViewModelProvider.NewInstanceFactory()).get(WebViewModel.class);
			// Custom content is loaded before it is shown. The fragment is added hidden through
			// startFragment while this observer waits on the activity-scoped WebViewModel. A YES
			// value replaces the container with the loaded page and pushes it on the back stack;
			// any other value drops it. Either way the observer removes itself and resets the
			// value to NO, so the next custom page starts clean.
			webViewLoadedObserver = webViewLoaded -> {
				if (webViewContentFragment != null) {
					if (webViewModel.getWebViewLoaded().getValue() == ShouldPerformDelayedTransition.YES) {
						webViewFragmentTransaction = getSupportFragmentManager().beginTransaction();
						webViewFragmentTransaction.replace(R.id.main_container,webViewContentFragment, webViewContentFragment.getTag());
						webViewFragmentTransaction.addToBackStack(null);
						webViewFragmentTransaction.show(webViewContentFragment);
						webViewFragmentTransaction.commit();
					}
					webViewContentFragment = null;
					webViewModel.getWebViewLoaded().removeObserver(webViewLoadedObserver);
					webViewModel.getWebViewLoaded().setValue(ShouldPerformDelayedTransition.NO);
				}
			};
			webViewModel.getWebViewLoaded().observe(this, webViewLoadedObserver);
			webViewContentFragment = new CustomPageContentFragment(customPageId, menuItemName, item.getAppComponentButtons(), item.getCustomContentScript(), item.getDelayedTransition(), item.getCustomContentTargetUrl());
			startFragment(webViewContentFragment,"Property-Detail",item, null, null);
            return;
		}

		// Fixed paths. Several member and guest branches mirror toScreen's deep-link handling but
		// pass the menu item, so the title comes from its label.
		switch(targetLink) {
			case "/reservations":
				if(Utils.isMemberLogin(this)){
					startFragment(new ReservationListFragment(),"Reservation-List",item, null, null);
				} else {
					startFragment(new ReservationFragment(),"Reservations",item, null, null);
				}
				break;
			case "/local-attractions":
				startFragment(new ExploreAttractionsFragment(), "Explore Area-Attractions", item, argumentBundle, null);
				break;
			case "/deviceInfo":
				startFragment(new DeviceInfoFragment(), "Device Info", item, null, null);
				break;
			case "/hotel-info": {
				Bundle argumentInfoBundle = new Bundle();
					argumentInfoBundle.putInt("mobileAppComponentTypeId", item.getTargetMobileAppComponentTypeId());
				startFragment(new PropertyFragment(), "Property", item, argumentInfoBundle, null);
			} break;
			case "/local-map":
				startPropertyMapFragment();
				break;
            case "/concierge":
				bundle.putString("reservationTargetParameter", "concierge");
                if(Utils.isMemberLogin(this)){
                    startFragment(new ReservationListFragment(),"Reservation-List",item, bundle, null);
                } else {
                    if (Utils.GetExistingReservationLookup(this) == null) {
                        startFragment(new ReservationFragment(), "Reservations", item, bundle, null);
                    } else {
                        startFragment(ConciergeFragment.newInstance(),"TrackNCare",item, null, null);
                    }
                }
                break;
			case "/my-itinerary":
				// The itinerary is reloaded from storage before the choice is made; an empty
				// itinerary opens the first-time screen.
				ItineraryListManager.getManager().loadData(this);
				if(!ItineraryListManager.getManager().isEmpty()){
					startFragment(new ItineraryBuilderFragment(), "Plan-Itinerary Builder", item, null, null);
				} else {
					startFragment(new ItineraryBuilderFirstTimeFragment(), "Plan-Itinerary Welcome", item, null, null);
				}
				break;
			case "/welcomepacket": {
				bundle.putString("reservationTargetParameter", "welcomePacket");
				if(Utils.isMemberLogin(this)){
					startFragment(new ReservationListFragment(),"Reservation-List",item, bundle, null);
				} else {
					startFragment(new ReservationFragment(), "Reservations", item, bundle, null);
				}
			} break;
			case "/discounts":
				startFragment(new ExploreDiscountsFragment(), "Explore Area-Discounts", item, argumentBundle, null);
				break;
			case "/digitalKey":
				//Special handling for digital key email path
				if(SingleAppConfig.getInstance().getDigitalKeyConfig().getLookupKeyByEmail()){
					startFragment(new DigitalKeyEmailLookupFragment(),"Email Lookup", item, null, null);
				}
				//Force login first if the digital key config requires it
				else if(!Utils.isMemberLogin(this) && SingleAppConfig.getInstance().getDigitalKeyConfig().getForceUserLogin()){
					bundle.putBoolean("isDigitalKey", true);
					startFragment(new LoginFragment(), "Login", null, bundle, null);
				}
				else {
					// Reached only when neither email lookup nor forced login applies. An inactive
					// or missing digital-key config shows an alert instead of a screen.
					if (SingleAppConfig.getInstance().getDigitalKeyConfig() != null && SingleAppConfig.getInstance().getDigitalKeyConfig().getIsActive()) {
						bundle.putString("reservationTargetParameter", "digitalKey");
						if (Utils.isMemberLogin(this)) {
							startFragment(new ReservationListFragment(), "Reservation-List", item, bundle, null);
						} else {
							startFragment(new ReservationFragment(), "Reservations", item, bundle, null);
						}
					} else {
						new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
								.setMessage(R.string.digital_key_not_enabled)
								.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
									}
								})
								.setIcon(android.R.drawable.ic_dialog_alert)
								.show();
					}
				}
				break;
			case "/digitalKeyRequestAccess":
				startFragment(new DigitalKeyRequestAccessFragment(),"Digital Key Request Access", null, bundle, null);
				break;
			case "/amenities":
				startFragment(new PropertyAmenitiesFragment(),"Property-Amenities", item, null , null);
				break;
			case "/map":
				startPropertyMapFragment();
				break;
			case "/book":
				startFragment(new CustomPageLinkFragment(0), "Custom-From Link", item, null, null);
				break;
			case "/golf":
				startFragment(new CustomPageLinkFragment(1), "Custom-From Link", item, null, null);
                break;
			case "/plan":
				startFragment(new PlanFragment(),"Plan",null, null, null);
				break;
			case "/tracncare":
				bundle.putString("reservationTargetParameter", "trackNCare");
				if(Utils.isMemberLogin(this)){
					startFragment(new ReservationListFragment(),"Reservation-List",item, bundle, null);
				} else {
					if (Utils.GetExistingReservationLookup(this) == null) {
						startFragment(new ReservationFragment(), "Reservations", item, bundle, null);
					} else {
						startFragment(TracNCareFragment.newInstance(),"TrackNCare",item, null, null);
					}
				}
				break;
			case "/memberCard":
				startFragment(new MemberCardFragment(),"Member Card",item, null, null);
				break;
			// Pushed with the literal name START, which equals START_FRAGMENT_NAME, so clearTop
			// can return to it.
			case "/home-single":
				startFragment(new HomeFragment(), "Home", null,  null, "START");
				break;
            case "/express-check-in":
				bundle.putString("reservationTargetParameter", "expressCheckIn");
				if(Utils.isMemberLogin(this)){
					startFragment(new ReservationListFragment(),"Reservation-List",item, bundle, null);
				} else{
					// Guests get no bundle here, so the reservation screen receives no
					// expressCheckIn target.
					startFragment(new ReservationFragment(), "Reservations", item, null, null);
				}
				break;
            case "/location-info":
				//Pass the target mobile app component type and description to the property screen
				bundle.putInt("mobileAppComponentTypeId", item.getTargetMobileAppComponentTypeId());
				bundle.putString("mobileAppComponentDescription", item.getDescription());
                startFragment(new PropertyFragment(),"Property",item, bundle, null);
                break;
			case "/packing-list":
				startFragment(new PackingListFragment(),"Plan-Packing List",null, null, null);
				break;
			case "/transport":
				startFragment(new ExploreTransportFragment(), "Explore Area-Transport", item, argumentBundle, null);
				break;
			case "/shopping":
				startFragment(new ExploreShoppingFragment(), "Explore Area-Shopping", item, argumentBundle, null);
				break;
            case "/book-services":
				bundle.putString("reservationTargetParameter", "book-services");
				ReservationLookupData lookupData = Utils.GetExistingReservationLookup(this);
				if(Utils.isMemberLogin(this)){
					startFragment(new ReservationListFragment(),"Reservation-List",item, bundle, null);
				} else {
					if (lookupData == null) {
						startFragment(new ReservationFragment(), "Reservations", item, bundle, null);
					} else {
						new ReservationsAPI(this).reservationRetrieval(
								lookupData.getLastName(),
								lookupData.getConfirmationNumber(),
								"",
								new DefaultHttpCallback() {
									@Override
									public void onSuccess(ModelResult mResult) {
										ReservationDetail reservationDetail = (ReservationDetail) mResult.getObj();
                                        Progresser.close();
                                        startFragment(new CustomPageLinkFragment(7, reservationDetail.getBookServicesLink()), "Custom-From Link", item, null, null);
									}
								}
						);
                        Progresser.show(this, getString(R.string.prompt_getting_data));
					}
				}
				break;
			case "/call-now":
				// The number comes from PROPERTY_PHONE, saved by getProperty. OnCallListener
				// receives it for the confirmed call.
				Prompt.showOkCancelDialog(this, getString(R.string.prompt_confirmation), Utils.getSharePersistent(this.getBaseContext(), "PROPERTY_PHONE"), new OnCallListener(this, Utils.getSharePersistent(this.getBaseContext(), "PROPERTY_PHONE")));
				break;

			case "/special-offers":
                startFragment(new PropertyOfferFragment(), "Property-Offers", item, null, null);
                break;

            case "/digitalKeyAdd":
				startFragment(new DigitalKeyAddFragment(), "Add Key", null, null, null);
				break;
			case "/message-center":
				//Check if the current user logged in is staff and if so force
				//navigation to staff message center
				LoggedInMemberIdentity userLogged = LoggedInMemberIdentity.LoggedInMemberIdentityUnknown;
                if(Utils.getSharePersistent(this, "MEMBER_IDENTITY") != null && !Utils.getSharePersistent(this, "MEMBER_IDENTITY").isEmpty())
                {
                    // MEMBER_IDENTITY must hold the exact name of a LoggedInMemberIdentity
                    // constant, because valueOf throws otherwise. A missing or empty value leaves
                    // Unknown.
                    userLogged = LoggedInMemberIdentity.valueOf(Utils.getSharePersistent(this, "MEMBER_IDENTITY"));
                }

                // Redirect to customer Message Center if there are local messages in the list,
                // otherwise staff go to the staff message center
				if((MessageManager.getManager().getMessages() != null && MessageManager.getManager().getMessages().size()>0) ||  userLogged.equals(LoggedInMemberIdentity.LoggedInMemberIdentityStaff)) {
					if(!userLogged.equals(LoggedInMemberIdentity.LoggedInMemberIdentityStaff)) {
						startFragment(new MessageFragment(), "Message", null, null, null);
					}else
					{
						MenuItem staffMessageCenter =  new MenuItem();
						staffMessageCenter.setLabel("Message Center");
						startFragment(new StaffMessageCenterFragment(), "Message",staffMessageCenter, null,  null);
					}
				} else {
					String title = Utils.getMessageCenterLabel();
					AlertDialog.Builder adb = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
					adb.setTitle(title)
							.setMessage("No messages to show")
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							})
							.setIcon(android.R.drawable.ic_dialog_alert)
							.show();
				}
				break;
			case "/explore-area":
				startFragment(new ExploreAreaFragment(), "Explore Area", item, null, null);
				break;
			case "/login":
				startFragment(new LoginFragment(), "Login", null,  null, null);
				break;
			case "/share":
            	ShareData("App", 0, 0);
                break;
            case "/contact-hotel":
				startFragment(new ContactPropertyFragment(), "Contact Property", item, null, null);
				break;
			case "/weather":
				startFragment(new CustomPageLinkFragment(9), "Custom-From Link", item, null, null);
				break;
			case "/accommodations":
                startFragment(new PropertyAccomodationFragment(), "Property-Accomodation", item, null, null);
                break;

			case "/register-now":
				startFragment(new CustomPageLinkFragment(2),"Custom-From Link",item, null, null);
                break;
			case "/dining":
				startFragment(new ExploreDiningFragment(), "Explore Area-Dining", item, argumentBundle, null);
				break;
			case "/events":
				// A live tile (type above 0) gets the V2 events screen with the tile's JSON
				// payload; other event tiles get the original screen.
				if (item.getLiveTileType() > 0) {
					Bundle bundle1 = new Bundle();
					bundle1.putBoolean("EventsLiveTile", item.getLiveTileType() > 0);
					bundle1.putString("EventsPayload", item.getTilePayloadJson());
					startFragment(new ExploreEventsFragmentV2(), "Explore Area-Events-V2", item, bundle1, null);
				} else {
					startFragment(new ExploreEventsFragment(), "Explore Area-Events", item, null, null);
				}
				break;
			case "/details":
				startFragment(new PropertyDetailFragment(), "Property-Detail", item, null, null);
				break;
			// From a menu, /go-to-website opens the property's own website. It does nothing until
			// getProperty has filled propertyData.
			case "/go-to-website":
				if (propertyData != null) {
					Utils.goToWebsite(this, propertyData.getLinks().getWebsite());
				}
				break;
			case "/area-events":
				startFragment(new ExploreEventsFragment(),"Explore Area-Events", item, null, null);
				break;
		}
	}

	/**
	 * Example: 255 × 0.7 = 178.5, which Math.round turns into 179, the alpha value returned for
	 * transparent tiles.
	 */
	public int getTransparentTilesOpacity() {
		double transparency = 0.7;
		transparency = 255 * transparency;

		return (int) (Math.round(transparency));
	}

	/**
	 * Returns the bg_palm_trees layout bound in initView; it is null before initView runs.
	 */
	public RelativeLayout getMainLayout() {
		return palmTrees;
	}

	/**
	 * Runs on the Timer thread from initToken, one second after the token is ready. It starts the
	 * digital-key service and preloads the help image only when the config is active. Any
	 * exception is logged and swallowed.
	 */
	public void ConfigureDigitalKeys(){
		try {
			if (SingleAppConfig.getInstance().getDigitalKeyConfig() != null && SingleAppConfig.getInstance().getDigitalKeyConfig().getIsActive()) {
				DigitalKeysService.getInstance().start();
				// Preload help gif
				ImageUtils.PreloadGifFromUrl(this, SingleAppConfig.getInstance().getDigitalKeyConfig().getDigitalKeyHelpImageUrl());
			}
		}catch (Exception e){
			Log.i("Digital Key setup error", e.getMessage());
		}
	}

	/**
	 * Only asks whether an active network exists; the NetworkInfo's connected state is not
	 * examined.
	 */
	public static boolean isInternetAvailable(Context context)
	{

		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager.getActiveNetworkInfo() != null) {
			return true;
		}
		return false;

	}

	/**
	 * Check made before digital keys are used. Emulators pass at once, and wallet keys skip the
	 * Bluetooth checks. For Bluetooth keys with the adapter on, Android before 12 (S) needs fine
	 * location, and Android 12 and later needs the scan, advertise and connect permissions. Each
	 * missing case shows a dialog whose button starts the request. An absent or disabled adapter
	 * shows a turn-on dialog. On failure any progress dialog is closed; on success the matching
	 * key manager starts. Returns whether the caller may continue.
	 */
	public boolean checkDigitalKeyConstraints() {
		boolean continueStart = true;
		if(Utils.isEmulator()) return continueStart;
		if(!SingleAppConfig.getInstance().getDigitalKeyConfig().getUseWalletKey()){
			//No need for bluetooth if using wallet keys
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			//Verify Bluetooth and location permissions are enabled
			Boolean hasLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
			Boolean hasBluetoothPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADVERTISE) == PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;

			if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
				if (!hasLocationPermission && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
					new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
							.setTitle("App does not have location permissions")
							.setMessage(
									Html.fromHtml("You must allow location permissions before you can use Digital Keys")
							)
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									getCurrentLocation();
								}
							})
							.setIcon(android.R.drawable.ic_dialog_alert)
							.show();
					continueStart = false;
				} else if (!hasBluetoothPermission && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
					new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
							.setTitle("App does not have Bluetooth communication permissions")
							.setMessage(
									Html.fromHtml("You must allow Bluetooth communication before you can use Digital Keys")
							)
							.setPositiveButton(R.string.ok, (dialogInterface, i) -> {
								requestPermissions(new String[]{
										Manifest.permission.BLUETOOTH_SCAN,
										Manifest.permission.BLUETOOTH_ADVERTISE,
										Manifest.permission.BLUETOOTH_CONNECT,
								}, PERMISSION_BLUETOOTH);
							})
							.setIcon(android.R.drawable.ic_dialog_alert)
							.show();
					continueStart = false;
				}
			} else {
				new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
						.setTitle("Bluetooth must be turned on")
						.setMessage(
								Html.fromHtml("Please turn on Bluetooth before you can use Digital Keys")
						)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						})
						.setIcon(android.R.drawable.ic_dialog_alert)
						.show();
				continueStart = false;
			}
		}
		//Close any progress dialog if the checks failed
		if (!continueStart && Progresser.isProgressDialogShowing()) Progresser.close();

		if (continueStart) startDigitalKeyManager();
		return continueStart;
	}

	/**
	 * Only the one listed interface type has a manager to start, and it is started only if it is
	 * not already running. Other types need nothing here.
	 */
	private void startDigitalKeyManager() {
		switch (SingleAppConfig.getInstance().getDigitalKeyConfig().DigitalKeyInterfaceType()) {
			case Dormakaba:
				if (!DormakabaDigitalKeysManager.getInstance().isSdkManagerStarted()) {
					DormakabaDigitalKeysManager.getInstance().start();
				}
				break;
			default:
				break;
		}

	}

	/**
	 * Registered afresh in each onResume for the configureKeys action and unregistered in onPause.
	 */
	private class DigitalKeysConfigBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * The stored name is cleared first, so when no fragment is visible an older name cannot
	 * survive a pause.
	 */
	private void saveLastVisitedFragment(){
		Utils.saveSharePersistent(this, "LAST_VISITED_FRAGMENT", "");
		Fragment fragment = getVisibleFragment();
		if (fragment != null) Utils.saveSharePersistent(this, "LAST_VISITED_FRAGMENT", fragment.getClass().getSimpleName());
    }

    /**
     * Returns the first fragment in the manager's list that reports isVisible, or null. A fragment
     * added hidden is skipped.
     */
    private Fragment getVisibleFragment() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments)
                if (fragment != null && fragment.isVisible())
                    return fragment;
        }
        return null;
    }

	private void saveGeofenceLocationPermissionAnalytics(GeofenceLocationPermissionLevel level) {
    	new GeofenceAPI(this).saveGeofenceAnalytics(level, GeofenceAnalyticsEvent.LocationPermissionUpdate);
	}

	/**
	 * For single-sign-on items, rewrites the link target to the portal's SsoRedirect address,
	 * built from the MainClientName property, the custom content id and the stored
	 * MEMBER_REFERENCE. It also shows a loading dialog, which the system-browser branch of
	 * navigate closes.
	 */
	private void checkSsoRedirect(MenuItem item) {
		if (item.isSsoContent()) {
			String hotelTitle = Utils.getProperties().getProperty("MainClientName");
			String memberTitle = Utils.getSharePersistent(this, "MEMBER_REFERENCE");
			String port = "https://v4.hotelportal.example";
			String prefix = "/Portal/MobileApp/" + hotelTitle + "/SsoRedirect";
			String customContentId = item.getCustomContentId() + "";
			item.setLinkTarget(port + prefix + "?CustomContentId=" + customContentId + "&MemberNumber=" + memberTitle);
			Progresser.show(this, "Loading");
		}
	}

	/**
	 * For request code 11111 only, any result other than RESULT_OK calls Utils.shouldForceUpdate
	 * with the app's multi-property flag.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 11111) {
			boolean multiProperty = Utils.getProperties().getProperty("IsMultiPropertyMobileApp").toLowerCase().equals("true");
			if (resultCode != RESULT_OK) {
				Utils.shouldForceUpdate(multiProperty);
			}
		}
	}

	/**
	 * True only for HomeFragment under the widget layout. Its title bar look comes from XML, and
	 * setTitleBar leaves that look alone.
	 */
	private boolean isHomeFragmentWithWidgetLayout(String targetFragmentName){
		boolean returnStatus = false;

		if(Utils.isWidgetLayout(this) && targetFragmentName.equals("HomeFragment")) {
			returnStatus = true;
		}

		return returnStatus;
	}

	/**
	 * Replaces the default back handling for the activity's lifetime. A hybrid app ignores back
	 * when the fragment in the container has a menu item with preventClose. With one back-stack
	 * entry left, GlobalUtils.exitBy2Click handles leaving the app. Otherwise popBackStack tries
	 * the web history first, then the fragment stack.
	 */
	private void setUpBackCallback() {
		OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				//In a hybrid app the back button is disabled if the current fragment's
				//menu item has the prevent close flag set
				if(SingleAppConfig.getInstance().isHybridApp()) {
					Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_container);
					if (fragment instanceof FragmentDisableNavigation) {
						FragmentDisableNavigation timelineFragment = (FragmentDisableNavigation) fragment;
						MenuItem menuItem = timelineFragment.getItem();
						if (menuItem != null && menuItem.getPreventClose()) {
							return;
						}
					}
				}
				if(getSupportFragmentManager().getBackStackEntryCount() == 1){
					GlobalUtils.exitBy2Click(MainActivity.this);
				}else{
					popBackStack();
				}
			}
		};
		this.getOnBackPressedDispatcher().addCallback(this, backPressedCallback);

	}
}
