/*
 * Shows a web page in a WebView for one of several link types and turns certain in-page URLs into
 * native navigation. The type given at construction picks the title in onCreate, the analytics
 * name, and the URL in updateUi; that URL comes from the page links fetched by getData unless an
 * explicit link was passed. The WebViewClient intercepts phone, digital key, folio, login,
 * screenshot, home and back URLs. The chrome client grants the camera only for express check-in,
 * tracks page titles, and reads login fields through JavaScript alerts counted by memberJsCounter.
 * Base64 data downloads are saved to a file and offered to other apps.
 */
package com.seltetor.fragments.book;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.lifecycle.ViewModelProvider;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.BaseFragment;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.folio.FolioChargesListFragment;
import com.seltetor.fragments.welcome.HomeFragment;
import com.seltetor.fragments.welcome.LoginFragment;
import com.seltetor.models.ExternalPageLink;
import com.seltetor.models.MenuItem;
import com.seltetor.models.ReservationLookupData;
import com.seltetor.models.ShouldPerformDelayedTransition;
import com.seltetor.models.WebViewModel;
import com.seltetor.sdk.AppComponentsAPI;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.ModelResult;
import com.seltetor.utils.FileUtils;
import com.seltetor.utils.StringUtils;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.dialogs.Progresser;

import java.io.File;
import java.util.Arrays;

public class CustomPageLinkFragment extends BaseFragment {
    /**
     * The fragment's type is one of these codes. The switches in onCreate, updateUi and
     * getScreenName branch on it, and NO_TITLE stops page titles from replacing the title.
     */
    public static final int TYPE_BOOK = 0; //Booking Engine
    public static final int TYPE_GOLF = 1; //Golf
    public static final int TYPE_REGISTER = 2; //Register
    public static final int TYPE_EXPRESS_CHECK_IN = 3; //Express Check In
    public static final int TYPE_MODIFY_RESERVATION_LINK = 4;
    public static final int TYPE_CANCEL_RESERVATION_LINK = 5;
    public static final int TYPE_CHECK_OUT_RESERVATION_LINK = 6;
    public static final int TYPE_BOOK_SERVICE_RESERVATION_LINK = 7;
    public static final int TYPE_CHECK_RATES = 8;
    public static final int TYPE_WEATHER = 9;
    public static final int TYPE_NOTIFICATION = 10; //Web View for Notification Detail
    public static final int NO_RESERVATION_LINK = 11; //Web View for No Reservation Link
    public static final int WELCOME_PACKET = 12;
    public static final int NO_TITLE = 13; //Web View with No Title

    /**
     * Authority passed to FileProvider.getUriForFile when sharing a saved download; that call
     * throws if no provider with this authority is configured.
     */
    static final String FILE_SAVE_AUTHORITY = "com.example.memberapp.files.fileprovider";

    public static final String Tag = "Custom-From Link";
    /**
     * Holds one of the type codes; it stays 0, which is TYPE_BOOK, when the no-argument
     * constructor is used.
     */
    private int type;
    private String title;
    private ProgressBar progress;
    /**
     * External page links delivered by getData; null until the fetch succeeds with an object.
     */
    private ExternalPageLink links;
    private WebView content;
    /**
     * Optional script from the "scriptToExecute" argument, run after every page finishes loading.
     */
    private String scriptToExecute;

    /**
     * Explicit URL from the constructor; when it is non-null it overrides whatever updateUi
     * derives from the type.
     */
    private String link;
    private boolean isDigitalKey = false;
    /**
     * Cleared once check-in reaches a result page, so the next onResume goes home instead of
     * showing this page again.
     */
    private boolean allowViewReloadOnResume = true;
    /**
     * Starts at 2, so alerts are ignored until a digital key login link resets it to 0. Each alert
     * then increments it: at 0 the username is captured, and at 1 the password.
     */
    private int memberJsCounter = 2; //Used to keep track which js command has been executed.
    private String memberUserName = ""; //Username read from the input box on the webview
    private String memberPassword = ""; //Password read from the input box on the webview

    public CustomPageLinkFragment() {
        super();
    }

    public CustomPageLinkFragment(int type) {
        super();
        this.type = type;
    }

    public CustomPageLinkFragment(int type, String link) {
        super();
        this.type = type;
        this.link = link;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Picks a localized title per type. NO_TITLE matches no case and leaves title null, and
        // the page can never replace it. The two empty-string types can later take the page's
        // title.
        switch (type) {
            case TYPE_BOOK:
                title = getString(R.string.book);
                break;
            case TYPE_GOLF:
                title = getString(R.string.golf);
                break;
            case TYPE_REGISTER:
                title = getString(R.string.registration);
                break;
            case TYPE_EXPRESS_CHECK_IN:
                title = getString(R.string.express_check_in);
                break;
            case TYPE_MODIFY_RESERVATION_LINK:
                title = getString(R.string.modify);
                break;
            case TYPE_CANCEL_RESERVATION_LINK:
                title = getString(R.string.cancel_button);
                break;
            case TYPE_CHECK_OUT_RESERVATION_LINK:
                title = getString(R.string.reservations_check_out);
                break;
            case TYPE_BOOK_SERVICE_RESERVATION_LINK:
                title = getString(R.string.reservations_book_service);
                break;
            case TYPE_WEATHER:
                title = getString(R.string.title_weather);
                break;
            case TYPE_CHECK_RATES:
                title = getString(R.string.check_rates);
                break;
            case TYPE_NOTIFICATION:
                title = getString(R.string.title_notification);
                break;
            case NO_RESERVATION_LINK:
                title = "";
                break;
            case WELCOME_PACKET:
                title = "";
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated without a parent view, so the fragment container does not supply layout params
        // at inflation time.
        View layout = inflater.inflate(R.layout.f_custom_page, null);

        // The view model is scoped to the activity, so its web-view-loaded value is shared with
        // other observers in that activity.
        final WebViewModel viewModel = new ViewModelProvider(MainActivity.mainActivityInstance).get(WebViewModel.class);

        content = layout.findViewById(R.id.webview);
        progress = layout.findViewById(R.id.progress_bar);
        content.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Null requests fall through to the default handling. Every other URL is decided
                // here, ending either in a native action or in a manual loadUrl.
                if (request != null && request.getUrl() != null) {

                    // The blocking dialog is shown for each navigation. onPageFinished closes it,
                    // and several branches that leave the page close it themselves.
                    if (!Progresser.isProgressDialogShowing()) {
                        Progresser.show(MainActivity.mainActivityInstance);
                    }
                    String urlNewString = request.getUrl().toString();
                    // Reaching a check-in result page with back history hides the title bar's
                    // first flag and blocks reload on resume. For example, a URL containing
                    // /Checkin/Error while canGoBack is true takes this path.
                    if (view.canGoBack() && (StringUtils.containsIgnoreCase(urlNewString, "/Checkin/CheckInConfirmation") ||
                            StringUtils.containsIgnoreCase(urlNewString, "/Checkin/CheckInRoomNotReady") ||
                            StringUtils.containsIgnoreCase(urlNewString, "/Checkin/Error"))) {
                        MainActivity.mainActivityInstance.setTitleBar(false, true, title, SingleAppConfig.getInstance().getHotelName(), "CustomPageLinkFragment", null);
                        allowViewReloadOnResume = false;
                    }
                    // URLs with this prefix go to another app through ACTION_VIEW. If no app
                    // handles them the exception is ignored, and returning true keeps the WebView
                    // on its current page.
                    if (urlNewString.startsWith("metropolitan")) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(urlNewString));
                        try {
                            startActivity(i);
                        } catch (ActivityNotFoundException e) {
                        }
                        if (Progresser.isProgressDialogShowing()) {
                            Progresser.close();
                        }
                        return true;
                    }
                    // tel: links open the dialer with the number filled in instead of loading
                    // inside the page.
                    if (urlNewString.startsWith("tel:")) {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(urlNewString));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                        }
                        if (Progresser.isProgressDialogShowing()) {
                            Progresser.close();
                        }
                        return true;
                    }
                    //Handle Key Links in webpages
                    if (urlNewString.endsWith("/digitalKey")) {
                        if (Progresser.isProgressDialogShowing()) {
                            Progresser.close();
                        }
                        // Returning false after native navigation still lets the WebView load the
                        // URL itself.
                        MenuItem item = new MenuItem();
                        item.setLinkTarget("/digitalKey");
                        MainActivity.mainActivityInstance.navigate(item);
                        return false;
                    }
                    if (urlNewString.endsWith("/folioCharges")) {
                        // Here the dialog is closed without checking whether it is showing, before
                        // the folio charge list starts.
                        Progresser.close();
                        BaseFragment folioList = new FolioChargesListFragment();
                        MainActivity.mainActivityInstance.startFragment(folioList, "Folio Charges List", null, null, null);
                        return false;
                    }
                    //Open custom login Link
                    if (urlNewString.endsWith("mobileAppLogin") || urlNewString.endsWith("mobileAppLoginDigitalKey")) {
                        // The digital key variant runs two alert scripts that read the email and
                        // password elements, and onJsAlert receives them in order because the
                        // counter was reset to 0. The plain variant goes straight to native login.
                        if (urlNewString.endsWith("mobileAppLoginDigitalKey")) {
                            memberJsCounter = 0;
                            content.loadUrl("javascript:alert(document.getElementById('emailLogin').innerHTML)");
                            content.loadUrl("javascript:alert(document.getElementById('passLogin').innerHTML)");
                        } else {
                            navigateToLogin();
                        }
                        return false;
                    }
                    // Captures the screen through Utils; returning true keeps the WebView from
                    // loading this URL.
                    if (urlNewString.endsWith("/save-check-in-to-camera-roll")) {
                        Utils.takeScreenshot(MainActivity.mainActivityInstance);
                        if (Progresser.isProgressDialogShowing()) {
                            Progresser.close();
                        }
                        return true;
                    }
                    //home link: go back to the home screen when the link is detected inside the WebView
                    if (urlNewString.endsWith("link=/home")) {
                        // The URL must end exactly with link=/home, so a URL with further
                        // parameters after it misses this branch and loads normally.
                        MainActivity.mainActivityInstance.startFragment(new HomeFragment(), "Home", null, null, "START");
                        return false;
                    }
                    //appBack link: go back to previous screen when the link is detected inside the WebView
                    if (urlNewString.endsWith("link=/appBack")) {
                        // Pops the native back stack instead of navigating within the page.
                        MainActivity.mainActivityInstance.popBackStack();
                        return false;
                    }

                    // Any other URL is loaded by hand and true is returned, so the WebView does
                    // not load it a second time.
                    view.loadUrl(urlNewString);
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, request);
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The inline bar is shown at each page start; onPageFinished, and
                // onProgressChanged at 100, hide it again.
                progress.setVisibility(View.VISIBLE);
                //Resize the window when the keyboard is open,
                //so the scroll can expand to the very bottom of the page instead of just up to the keyboard
                MainActivity.mainActivityInstance.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }

            public void onPageFinished(WebView view, String url) {
                // This runs for every finished page, so scriptToExecute runs again on each page
                // reached from links.
                Progresser.close();
                progress.setVisibility(View.GONE);
                if (scriptToExecute != null && scriptToExecute.length() > 0) {
                    // The script is wrapped in a function and called; for example, the script x()
                    // becomes javascript:function androidAppJs() { x()}; androidAppJs();
                    content.loadUrl("javascript:function androidAppJs() { " + scriptToExecute + "}; androidAppJs();");
                }
                //This will invoke the loading completed event on the first load only
                if (initialLoad) {
                    // Posts YES to the activity-scoped live value so observers can run their
                    // delayed transition.
                    viewModel.getWebViewLoaded().setValue(ShouldPerformDelayedTransition.YES);
                    initialLoad = false;
                }
            }

        });
        content.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // only allow permission for the express check in, all remaining will be ignored
                if (type != TYPE_EXPRESS_CHECK_IN) {
                    return;
                }
                // For express check-in, a request that includes video capture has all of its
                // requested resources granted, e.g. camera plus microphone. A request without
                // video is denied.
                if (Arrays.asList(request.getResources()).contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                    request.grant(request.getResources());
                } else {
                    request.deny();
                }
            }

            public void onProgressChanged(WebView view, int progress) {
                // The progress parameter shadows the field, so the ProgressBar has to be reached
                // through CustomPageLinkFragment.this.
                if (progress == 100) {
                    CustomPageLinkFragment.this.progress.setVisibility(View.GONE);
                }
                super.onProgressChanged(view, progress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // A non-empty page title replaces title, which onResume and getScreenName read
                // later; the title bar itself is not updated here.
                if (!StringUtils.isEmpty(title)) {
                    if (CustomPageLinkFragment.this.type != NO_TITLE) { //Don't update title value if the fragment is set to no title
                        CustomPageLinkFragment.this.title = title;
                    }
                    MainActivity act = ((MainActivity) getActivity());
                }
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {

                // Alerts that arrive while the counter is 2 or more are only confirmed, and the
                // counter keeps rising.
                if (memberJsCounter == 0) { //First executed js command to get the member username from webview
                    memberUserName = message;
                } else if (memberJsCounter == 1) {
                    memberPassword = message;
                    // With both fields non-empty, a new LoginFragment performs the member login;
                    // otherwise navigation goes to the digital key screen.
                    if (memberUserName != null && memberPassword != null && memberUserName.length() > 0 && memberPassword.length() > 0) {
                        //MEMBER LOGIN
                        LoginFragment login = new LoginFragment();
                        login.memberLogin(memberUserName, memberPassword);
                    } else {
                        //MEMBER DIGITAL KEY LOGIN
                        navigateToDigitalKey();
                    }
                }

                memberJsCounter++;
                // Confirming closes the alert, and returning true tells the WebView that no dialog
                // of its own is needed.
                result.confirm();
                return true;
            }
        });

        //Save base64 data downloads to a file and offer to open it
        content.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                // Only data: URLs are handled and other downloads are ignored. FileUtils writes
                // the base64 payload to a file, which is exposed through a FileProvider URI with
                // read permission and offered in a chooser.
                if (url.startsWith("data:")) {
                    String filePath = FileUtils.createAndSaveFileFromBase64Url(MainActivity.mainActivityInstance, url);
                    File file = new File(filePath);

                    Uri path = FileProvider.getUriForFile(MainActivity.mainActivityInstance, FILE_SAVE_AUTHORITY, file);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(path, FileUtils.getMimeType(MainActivity.mainActivityInstance, path));
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NO_HISTORY);
                    Intent chooserIntent = Intent.createChooser(intent, "Open File");
                    try {
                        MainActivity.mainActivityInstance.startActivity(chooserIntent);
                    } catch (ActivityNotFoundException e) {
                    }
                }
            }
        });

        // JavaScript must be enabled for the alert bridge and the injected script to work. The
        // user agent gets a suffix that pages can detect, and file and content access are turned
        // on.
        content.getSettings().setJavaScriptEnabled(true);
        content.getSettings().setUserAgentString(content.getSettings().getUserAgentString() + " [FuelApp]");
        content.getSettings().setDomStorageEnabled(true);
        content.getSettings().setSupportMultipleWindows(true);
        content.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        content.getSettings().setAllowContentAccess(true);
        content.getSettings().setAllowFileAccess(true);

        // The isDigitalKey flag read here makes updateUi append the digital key sign-up type to
        // the register URL.
        Bundle args = getArguments();
        if (args != null && args.getBoolean("isDigitalKey")) {
            isDigitalKey = true;
        }

        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // After a check-in result page, resuming clears the back stack and goes home instead of
        // staying here.
        if (!allowViewReloadOnResume) {
            MainActivity.mainActivityInstance.clearBackStackAndGoHomeSingle();
        }
        MainActivity act = ((MainActivity) getActivity());
        // The title is set only when the activity has none; it uses the type's title or the most
        // recent page title.
        if (!act.getTitleBarWasSet()) {
            act.setTitleBar(true, true, title, SingleAppConfig.getInstance().getHotelName(), "CustomPageLinkFragment", null);
        }
        // Resize mode is set again on each resume because onPause switches the window to pan mode
        // with the keyboard hidden.
        act.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    protected void getData() {

        if (getArguments() != null) {
            // The script is read before the fetch so it is ready when the first page finishes.
            scriptToExecute = getArguments().getString("scriptToExecute");
        }

        // Only success is handled. In one expression the result is stored in links and dataGetted
        // becomes true only for a non-null object, and updateUi runs in both cases.
        new AppComponentsAPI(getActivity()).externalPageLinksWithCache(new DefaultHttpCallback() {
            @Override
            public void onSuccess(ModelResult result) {
                CustomPageLinkFragment.this.dataGetted = (CustomPageLinkFragment.this.links = (ExternalPageLink) result.getObj()) != null;
                updateUi();
            }
        });

    }

    @Override
    protected void updateUi() {
        // The URL is built from the type's entry in links; an explicit constructor link then wins,
        // and nothing loads when the result is empty.
        String link = StringUtils.EMPTY;

        if (links != null) {
            switch (type) {
                case TYPE_BOOK:
                    link = links.getRoomEngine();
                    // A stored MEMBER_BOOKING_LINK replaces the room engine link only when it is
                    // non-empty and starts with http.
                    String holderIdAccessToken = Utils.getSharePersistent(getActivity(), "MEMBER_BOOKING_LINK");
                    if (!StringUtils.isEmpty(holderIdAccessToken) && holderIdAccessToken.startsWith("http")) {
                        link = holderIdAccessToken;
                    }
                    break;
                case TYPE_GOLF:
                    link = links.getGolfEngine();
                    break;
                case TYPE_REGISTER:
                    // Parameters are added with a leading &, e.g. base?x=1 becomes
                    // base?x=1&signUpType=DigitalKey.
                    link = SingleAppConfig.getInstance().getRegisterUrl();
                    if (isDigitalKey) {
                        link += "&signUpType=DigitalKey";
                    }
                    //Check if a auto fill  reservation exists
                    ReservationLookupData autoFill = Utils.GetExistingReservationLookup(MainActivity.mainActivityInstance);
                    // Lookup parameters are added only when both the confirmation number and the
                    // last name are non-null and non-empty.
                    if ((autoFill != null && autoFill.getConfirmationNumber() != null && autoFill.getLastName() != null)
                            && (autoFill.getConfirmationNumber().length() > 0
                            && autoFill.getLastName().length() > 0)) {
                        link += "&lookupConfirmationNumber=" + autoFill.getConfirmationNumber() + "&lookupLastName=" + autoFill.getLastName();
                    }
                    break;
                case TYPE_WEATHER:
                    link = links.getWeather();
                    break;
                // The remaining types take no URL from links and load only when a constructor link
                // was given.
                default:
                    break;
            }
        }
        if (this.link != null) {
            link = this.link;
        }

        if (!StringUtils.isEmpty(link)) {
            // Device id cookies are set on the WebView before each load.
            Utils.setDeviceIdCookies(content);
            content.loadUrl(link);
        }

    }

    @Override
    public void onPause() {
        // While paused, the window goes back to pan mode with the keyboard hidden, undoing the
        // resize mode set on page start and on resume.
        super.onPause();
        ((MainActivity) getActivity()).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public String getScreenName() {
        // Prefixes the title by app section for analytics; for example, TYPE_GOLF with the title
        // Golf gives "Explore Area-Golf", which BaseFragment then capitalizes fully. Types without
        // a case return the bare title.
        switch (type) {
            case TYPE_BOOK:
            case TYPE_REGISTER:
            case TYPE_NOTIFICATION:
                return title;
            case TYPE_GOLF:
            case TYPE_WEATHER:
                return "Explore Area-" + title;
            case TYPE_EXPRESS_CHECK_IN:
            case TYPE_MODIFY_RESERVATION_LINK:
            case TYPE_CANCEL_RESERVATION_LINK:
            case TYPE_CHECK_OUT_RESERVATION_LINK:
            case TYPE_BOOK_SERVICE_RESERVATION_LINK:
                return "Reservations-" + title;
            case TYPE_CHECK_RATES:
                return "Property-" + title;
        }
        return title;
    }

    //This method will navigate to the digital key page
    private void navigateToDigitalKey() {
        // Same navigation as the /digitalKey URL branch: a bare MenuItem with only its link target
        // set.
        MenuItem item = new MenuItem();
        item.setLinkTarget("/digitalKey");
        MainActivity.mainActivityInstance.navigate(item);
    }

    //This method will navigate to the login page
    private void navigateToLogin() {
        MenuItem item = new MenuItem();
        item.setLinkTarget("/login");
        MainActivity.mainActivityInstance.navigate(item);
    }

    /**
     * Read and cleared by onPageFinished, so it is true only until the first page of this instance
     * finishes.
     */
    boolean initialLoad = true;

}
