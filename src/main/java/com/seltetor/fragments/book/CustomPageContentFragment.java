/*
 * Shows one piece of configurable content, either inline HTML or a remote URL, inside a WebView,
 * and hooks the page into the app's navigation. The content is fetched in getData and rendered in
 * updateUi; the WebViewClient and WebChromeClient callbacks then route each link to the right
 * handler: intents, app screens, downloads or a reload with configured headers. The page can also
 * send commands through console messages. A shared WebViewModel is told YES or NO about showing
 * the page, either right when loading starts or after a console message or a 15 second fallback
 * timer. A configurable load timeout asks the user to wait or leave when the page has not finished
 * loading in time.
 */
package com.seltetor.fragments.book;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;
import androidx.lifecycle.ViewModelProvider;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.BaseFragment;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.folio.FolioChargesListFragment;
import com.seltetor.listeners.AddToItineraryListener;
import com.seltetor.listeners.OnCallListener;
import com.seltetor.models.CustomContentAdditionalConfig;
import com.seltetor.models.CustomContentCookie;
import com.seltetor.models.CustomContentHeader;
import com.seltetor.models.CustomPageContent;
import com.seltetor.models.ItineraryItem;
import com.seltetor.models.MemberCookie;
import com.seltetor.models.MenuItem;
import com.seltetor.models.MenuItemButton;
import com.seltetor.models.ScreenConfig;
import com.seltetor.models.ShouldPerformDelayedTransition;
import com.seltetor.models.WebViewModel;
import com.seltetor.sdk.AppAnalyticsAPI;
import com.seltetor.sdk.AppConfigAPI;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.ModelResult;
import com.seltetor.sdk.PageContentAPI;
import com.seltetor.utils.FileUtils;
import com.seltetor.utils.StringUtils;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.GDTextView;
import com.seltetor.widgets.dialogs.Progresser;
import com.seltetor.widgets.dialogs.Prompt;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * The fields below are shared by the lifecycle methods, the anonymous WebView clients and the
 * timers. Most of them are written from the main thread callbacks, so the order in which the
 * callbacks fire decides their values.
 */
public class CustomPageContentFragment extends BaseFragment {
  /**
   * The content id sent to PageContentAPI, copied from the menu item. It also appears in the
   * analytics screen name.
   */
  private int customId;
  /**
   * Starts as the menu label. onReceivedTitle overwrites it with any non-empty page title, so the
   * screen name and any itinerary item built later use the page's own title.
   */
  private String title;

  public static final String Tag = "Custom Content";
  /**
   * The loaded content. It is null until getData succeeds, and updateUi, getCustomContentHeaders
   * and isCustomContentHost all read it.
   */
  private CustomPageContent customContent;
  private WebView content;
  private ProgressBar progress;
  private LinearLayout buttonsContainer;
  private LinearLayout button1;
  private LinearLayout button2;
  private LinearLayout button3;
  private GDTextView button1IconView;
  private GDTextView button1LabelView;
  private GDTextView button2IconView;
  private GDTextView button2LabelView;
  private GDTextView button3IconView;
  private GDTextView button3LabelView;
  /**
   * Up to three action buttons shown under inline HTML content. Only the contentId constructor
   * sets this list; the MenuItem constructor leaves it null.
   */
  private List<MenuItemButton> buttons;
  /**
   * JavaScript run once after the first page finish, wrapped in a function. onPageFinished then
   * sets it to empty so that later navigations do not run it again.
   */
  private String scriptToExecute;
  /**
   * The title bar text captured on the first onResume. It is reused to restore the bar when the
   * activity reports that the bar was not set.
   */
  private String cachedTitleBarText;

  protected Activity mActivity;
  /**
   * Describes this screen: content id, label, content type, delayed transition flag and whether to
   * open in the system browser. Several branches read these values to pick behavior.
   */
  private MenuItem mMenuItem;
  private ItineraryItem itineraryItem;
  private MainActivity mainActivity;
  private ScreenConfig screenConfig;
  private RelativeLayout mainLayout;
  /**
   * Scoped to MainActivity in onCreateView, so its LiveData is shared outside this fragment.
   * Setting YES or NO on getWebViewLoaded signals whether the web page should be shown.
   */
  WebViewModel webViewModel;
  private LinearLayout parent;
  /**
   * True until the first page start or finish decides the delayed transition path. This keeps the
   * transition logic to one run per fragment instance.
   */
  boolean initialLoad = true;
  /**
   * Set in onPageStarted. onPageFinished only arms the 15 second fallback timer after a start was
   * seen, so a finish without a prior start does not use up initialLoad.
   */
  boolean onPageStartedFired = false;
  /**
   * Read by the load timeout task. Once any page has finished, the timeout alert is not shown.
   */
  boolean onPageFinishedFired = false;
  /**
   * False from onCreate and true after onDestroyView. When it is true, onResume fetches the
   * content again, and the session-timeout dialog is suppressed for a view restored from the back
   * stack.
   */
  private boolean isRestoredFromBackstack = false;
  /**
   * An 8 second timer that closes a still-visible progress dialog after the first page start.
   * onPageFinished cancels it.
   */
  CountDownTimer progresserTimer;
  /**
   * A 15 second fallback that performs the delayed transition if the page never logs the
   * configured console message. The console handler cancels it when the message arrives.
   */
  CountDownTimer delayedTransitionTimer;
  /**
   * Created by startWebViewLoadTimeoutHandler and set to null by cancelWebViewLoadTimeoutHandler.
   * Together with the task, it marks whether a timeout is pending.
   */
  Handler webViewLoadTimeoutHandler;
  Runnable webViewLoadTimeoutTask;
  /**
   * Kept so that cancelWebViewLoadTimeoutHandler can dismiss the Wait/Exit dialog when the page
   * finishes or the view is destroyed.
   */
  AlertDialog webViewLoadTimeoutAlert;
  /**
   * Turned on by redirectToConsoleUrl. After that, every later progress change or link override
   * shows the progress dialog if it is not already showing.
   */
  boolean showProgressOnRedirect = false;
  /**
   * Set only from the additional config in updateUi. When it is true, the first page start closes
   * the progress dialog and cancels the load timeout right away.
   */
  boolean navigateToWebViewOnPageStart = false;
  /**
   * Holds the WebView's pending file chooser callback between onShowFileChooser and the activity
   * result.
   */
  private ValueCallback<Uri[]> fileUploadMessage;
  /**
   * The target URL given to the contentId constructor. The session relaunch dialog navigates back
   * to it when there is no positive content id.
   */
  public String originalUrl = "";
  /**
   * Passed with customId to PageContentAPI.customPageContent so the content can be looked up by
   * URL.
   */
  private String customContentTargetUrl;
  /**
   * Registered as a field initializer so that registration happens while the fragment is being
   * created, before it is started, as ActivityResult registration requires.
   */
  private final ActivityResultLauncher<Intent> fileChooserLauncher = registerForActivityResult(
          new ActivityResultContracts.StartActivityForResult(),
          result -> {
            // Runs only when a chooser was opened by onShowFileChooser. The callback is invoked
            // exactly once per chooser and then cleared.
            if (fileUploadMessage != null) {
              Uri[] results = null;
              // A cancelled chooser or missing data passes null, which tells the WebView that no
              // file was selected. A success passes a single Uri.
              if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                results = new Uri[]{result.getData().getData()};
              }
              fileUploadMessage.onReceiveValue(results);
              fileUploadMessage = null;
            }
          }
  );

  /**
   * The no-argument constructor gives an empty MenuItem with no content id and no buttons.
   */
  public CustomPageContentFragment() {
    mMenuItem = new MenuItem();
  }

  /**
   * Builds a menu item for inline HTML content ("Free Form"). updateUi switches the type to "URL"
   * when the fetched content looks like a link. The target URL is kept both for the fetch and for
   * relaunch after a session timeout.
   */
  public CustomPageContentFragment(int contentId, String label, List<MenuItemButton> buttons, String scriptToExecute, boolean performDelayedTransition, String customContentTargetUrl) {
    mMenuItem = new MenuItem();
    this.mMenuItem.setCustomContentId(contentId);
    this.mMenuItem.setLabel(label);
    this.mMenuItem.setCustomContentType("Free Form");
    this.mMenuItem.setIsCustomContent(true);
    this.mMenuItem.setDelayedTransition(performDelayedTransition);
    this.customId = mMenuItem.getCustomContentId();
    this.title = mMenuItem.getLabel();
    this.buttons = buttons;
    this.scriptToExecute = scriptToExecute;
    this.customContentTargetUrl = customContentTargetUrl;
    this.originalUrl = customContentTargetUrl;
  }

  /**
   * Takes the content id and label from an existing menu item. Its content type decides how
   * updateUi renders the content.
   */
  public CustomPageContentFragment(MenuItem menuItem) {
    this.mMenuItem = menuItem;
    this.customId = mMenuItem.getCustomContentId();
    this.title = mMenuItem.getLabel();
  }

  /**
   * Marks the instance as coming back from the back stack when its view is rebuilt, and stops the
   * load timeout so that no alert fires for a destroyed view.
   */
  @Override
  public void onDestroyView(){
    super.onDestroyView();
    isRestoredFromBackstack = true;
    cancelWebViewLoadTimeoutHandler();
  }

  /**
   * A freshly created instance is not a back stack restore, so onResume will not fetch again here.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    isRestoredFromBackstack = false;
  }

  /**
   * Builds the view. It wires the Chrome client (console commands, popups, file upload) and the
   * WebView client (page lifecycle, link routing, errors), applies the WebView settings and
   * prepares the three buttons. The content itself is loaded later by updateUi.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.f_custom_page, null);
    parent = view.findViewById(R.id.custom_page_parent);

    // Uses the activity as the ViewModelStoreOwner so that this fragment and MainActivity see the
    // same WebViewModel instance.
    this.webViewModel = new ViewModelProvider(MainActivity.mainActivityInstance, new ViewModelProvider.NewInstanceFactory()).get(WebViewModel.class);

    this.mainActivity = ((MainActivity) getActivity());
    mainLayout = this.mainActivity.getMainLayout();

    this.screenConfig = Utils.applyScreenSettings(((MainActivity) getActivity()), mainLayout, "CustomPageContentFragment");
    // Shows the menu label and hotel name in the title bar before any page title arrives.
    this.mainActivity.setTitleBar(true, true, this.mMenuItem.getLabel(), SingleAppConfig.getInstance().getHotelName(), "CustomPageContentFragment", null);


    content = ((WebView) view.findViewById(R.id.webview));
    // The Chrome client handles page titles, progress, console commands from the page, new-window
    // requests and file uploads.
    content.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        // An empty page title is ignored, so the menu label stays in use.
        if (!(StringUtils.isEmpty(title))) {
          CustomPageContentFragment.this.title = title;
          MainActivity activity = (MainActivity) CustomPageContentFragment.this.mActivity;
        }
      }

      @Override
      public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        // Progress is shown again on each progress change only after a console redirect has turned
        // showProgressOnRedirect on.
        if (showProgressOnRedirect && !Progresser.isProgressDialogShowing())
          Progresser.show(MainActivity.mainActivityInstance);
      }

      // Console messages act as a command channel from the page. Every message returns true, so
      // none of them reach the default console logging.
      @Override
      public boolean onConsoleMessage(ConsoleMessage message) {
        if (message.message() != null) {
          // Matches the configured transition message, ignoring case. This acts only when a
          // delayed transition is configured, and it cancels the 15 second fallback so the
          // transition is performed once.
          if (message.message().equalsIgnoreCase(SingleAppConfig.getInstance().getWebviewTransitionConsoleMessage()) && hasWebViewDelayedTransition()) {
            if(delayedTransitionTimer != null){
              delayedTransitionTimer.cancel();
            }
            performDelayedTransition();
          }
          else if(message.message().equalsIgnoreCase("tokenrefresh") && !isRestoredFromBackstack) {
            // A "tokenrefresh" message shows a dialog that cannot be cancelled. Relaunch clears
            // the back stack to the home screen, then navigates to a new menu item for the same
            // content: by /custom link with the id when the id is positive, otherwise by
            // originalUrl. The delayed transition flag is kept.
            new AlertDialog.Builder(MainActivity.mainActivityInstance, android.R.style.Theme_Material_Dialog_Alert).setTitle("")
              .setMessage("Your session has timed out due to inactivity. Please tap the button below to relaunch the page.")
              .setPositiveButton("Relaunch", (dialog, whichButton) -> {
                dialog.dismiss();

                MainActivity.mainActivityInstance.clearBackStackAndGoHomeSingle();

                MenuItem mi = new MenuItem();
                mi.setDelayedTransition(mMenuItem.getDelayedTransition());
                mi.setIsCustomContent(true);
                mi.setCustomContentId(mMenuItem.getCustomContentId());
                if (mi.getCustomContentId() > 0)
                  mi.setLinkTarget("/custom"+"&customid="+mi.getCustomContentId());
                else
                  mi.setCustomContentTargetUrl(originalUrl);
                MainActivity.mainActivityInstance.navigate(mi);
              })
              .setIcon(android.R.drawable.ic_dialog_alert).setCancelable(false).show();

            // Reports the session-timeout message with the current content URL to analytics.
            tokenRefreshLog(message.message());
          }
          else if (message.message().startsWith("GG-Link:")) {
            // A page can ask the app to load a URL by logging one of two prefixes followed by that
            // URL. The load then shows a progress dialog.
            redirectToConsoleUrl(message.message(), "GG-Link:");
          }
          else if (message.message().startsWith("EncoreTTSSO-Link:")) {
            redirectToConsoleUrl(message.message(), "EncoreTTSSO-Link:");
          }
        }

        return true;
      }

      // Popup windows, allowed by the multiple-window settings, are not shown as separate views. A
      // temporary WebView is handed to the system, and its first navigation is loaded into the
      // main content WebView instead.
      @Override
      public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        WebView newWebView = new WebView(view.getContext());
        newWebView.setWebViewClient(new WebViewClient() {
          @Override
          public boolean shouldOverrideUrlLoading(WebView view,
                                                  WebResourceRequest request) {
            // Returning true stops the temporary WebView from loading anything itself. The URL
            // goes to the main WebView.
            CustomPageContentFragment.this.content.loadUrl(request.getUrl().toString());
            return true;
          }
        });
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(newWebView);
        // The transport must be sent back to its target for the WebView to finish creating the
        // window. Returning true reports that a window was provided.
        resultMsg.sendToTarget();
        return true;
      }

      // Starts a system chooser for openable images. Returning true promises the WebView that its
      // callback will be invoked later by fileChooserLauncher.
      @Override
      public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        fileUploadMessage = filePathCallback;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        fileChooserLauncher.launch(Intent.createChooser(intent, "Select File"));
        return true;
      }
    });
    // The WebView client tracks page start and finish for the progress bar, timers and transition,
    // and routes link clicks by scheme or URL pattern.
    content.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // The inline progress bar is shown for every page start and hidden on page finish.
        progress.setVisibility(View.VISIBLE);
        onPageStartedFired = true;

        //only perform the delayed transition once
        if(initialLoad && !hasWebViewDelayedTransition()) {
          // Without a configured delayed transition, the page is revealed at the first page start.
          // With one, initialLoad stays true here, and onPageFinished arms the fallback timer
          // instead.
          initialLoad = false;
          performDelayedTransition();
          // Pages configured to show on start no longer need the progress dialog or the load
          // timeout once loading has begun.
          if(navigateToWebViewOnPageStart){
            cancelWebViewLoadTimeoutHandler();
            closeProgresser();
          } else{
            //close the progress dialog if it is still showing
            progresserTimer = new CountDownTimer(8000, 1000) {
              public void onTick(long millisUntilFinished) {
              }

              public void onFinish() {
                closeProgresser();
              }
            }.start();
          }
        }
      }

      // A finished page cancels the load timeout, hides the progress bar, runs the one-time
      // script, sets up the delayed transition fallback and closes the progress dialog.
      @Override
      public void onPageFinished(WebView view, String url) {
        // Lets the keyboard resize the layout so that form fields in the page stay visible.
        // onPause switches this back to pan mode.
        MainActivity.mainActivityInstance.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        onPageFinishedFired = true;
        //if the webview loads, turn off the timeout
        cancelWebViewLoadTimeoutHandler();

        progress.setVisibility(View.GONE);

        // The script is wrapped in a named function and run through a javascript: URL. Because of
        // the wrapper, the script's statements run inside one function call.
        if (scriptToExecute != null && scriptToExecute.length() > 0) {
          String function = "javascript:function androidAppJs() { " + scriptToExecute + "}; androidAppJs();";
          content.loadUrl(function);
        }

        //we won't execute any scripts during initial page load any more.
        scriptToExecute = "";

        //only perform the delayed transition once
        if (initialLoad) {
            // This is reached only when onPageStarted left initialLoad true, which means a delayed
            // transition is configured. The page is then revealed by the console message or,
            // failing that, 15 seconds after the first finish.
            if(onPageStartedFired) {
              if (hasWebViewDelayedTransition()) {
                delayedTransitionTimer = new CountDownTimer(15000, 1000) {
                  public void onTick(long millisUntilFinished) {
                  }

                  public void onFinish() {
                    performDelayedTransition();
                  }
                }.start();
              }

              initialLoad = false;
            }
        }
        // Stops the 8 second close timer, because the progress dialog is closed right away below.
        if(progresserTimer != null)
            progresserTimer.cancel();
        //close the progress dialog if it is still showing
        closeProgresser();
      }

      // Any load error closes the progress dialog and stops the timeout. An unsupported-scheme
      // error is handed to shouldOverrideUrlLoading so the matching intent can start, and then
      // this fragment is popped from the back stack. Any exception on that path is ignored.
      @Override
      public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        closeProgresser();
        cancelWebViewLoadTimeoutHandler();
        if(error != null) {
          if (error.getErrorCode() == ERROR_UNSUPPORTED_SCHEME) {
            try {
              shouldOverrideUrlLoading(content, request);
              ((MainActivity) getContext()).popBackStack();
            } catch (Exception ex) {

            }
          }
        }
      }

      // Routes each navigation. Most branches hand the URL to another app or screen and return
      // true, so the WebView does not load it. The /digitalKey and /folioCharges branches navigate
      // in the app and return false, which lets the WebView carry on loading the URL as well.
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // A request without a URL falls back to the default WebViewClient behavior.
        if(request != null && request.getUrl() != null){
          if(showProgressOnRedirect && !Progresser.isProgressDialogShowing())
            Progresser.show(MainActivity.mainActivityInstance);

          String url = request.getUrl().toString();
          // The app's own deep-link scheme from resources. An empty value turns this check off.
          String scheme = mainActivity.getString(R.string.intent_filter_scheme);

          // Compares case-insensitively against "scheme:". For example, with the scheme "myapp", a
          // link starting "MyApp:" is matched and sent as a VIEW intent for the app to handle
          // itself.
          if (!scheme.isEmpty() && url.toLowerCase().startsWith(scheme.toLowerCase() + ":")) {
            //make sure the handler doesn't fire since this is an app navigation and will reset the timer
            cancelWebViewLoadTimeoutHandler();

            Intent appItent = new Intent(Intent.ACTION_VIEW);
            appItent.setData(Uri.parse(url));
            startActivity(appItent);
            return true;
          }

          // The tel:, mailto: and sms: links open the dialer, an email app or an SMS app. If no
          // app can handle them, the exception is ignored and nothing happens.
          if (url.startsWith("tel:")) {
            //make sure the handler doesn't fire since this is an app navigation and will reset the timer
            cancelWebViewLoadTimeoutHandler();

            Intent telintent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            try {
              startActivity(telintent);
            } catch (ActivityNotFoundException ex) {
            }
          } else if (url.startsWith("mailto:")) {
            //make sure the handler doesn't fire since this is an app navigation and will reset the timer
            cancelWebViewLoadTimeoutHandler();

            Intent telintent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            try {
              startActivity(telintent);
            } catch (ActivityNotFoundException ex) {
            }
          } else if (url.contains("youtube.com")) {
            //make sure the handler doesn't fire since this is an app navigation and will reset the timer
            cancelWebViewLoadTimeoutHandler();

            // YouTube URLs are opened by a VIEW intent outside the WebView.
            Intent youtubeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(youtubeIntent);
          } else if (url.endsWith(".pdf") && !mMenuItem.isOpenInSystemBrowser()) {
            //make sure the handler doesn't fire since this is an app navigation and will reset the timer
            cancelWebViewLoadTimeoutHandler();

            // A URL ending in .pdf is loaded through an online document viewer inside the WebView,
            // unless the menu item asks for the system browser.
            view.loadUrl("https://docs.google.com/viewer?url=" + url);
          } else if (url.endsWith("?e3pdf") && !mMenuItem.isOpenInSystemBrowser()) {
            //make sure the handler doesn't fire since this is an app navigation and will reset the timer
            cancelWebViewLoadTimeoutHandler();

            // URLs ending in "?e3pdf" are handed to an external PDF viewer instead of being
            // rendered in the page.
            Uri path = Uri.parse(url);
            Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
            pdfIntent.setDataAndType(path, "application/pdf");
            pdfIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            try {
              startActivity(pdfIntent);
            } catch (Exception e) {
              // If the first launch fails, the same PDF intent is retried with NO_HISTORY and
              // NEW_TASK flags. A second failure shows a toast.
              Intent intent = new Intent(Intent.ACTION_VIEW).setData(path);
              pdfIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);

              try {
                startActivity(pdfIntent);
              } catch (Exception ex) {
                Toast.makeText(mainActivity, "File can't be opened.", Toast.LENGTH_LONG).show();
              }
            }

            // The PDF leaves the app, so observers are told not to show the web page.
            webViewModel.getWebViewLoaded().setValue(ShouldPerformDelayedTransition.NO);
          } else if (url.startsWith("sms:")) {
            //make sure the handler doesn't fire since this is an app navigation and will reset the timer
            cancelWebViewLoadTimeoutHandler();

            Intent smsintent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
              startActivity(smsintent);
            } catch (ActivityNotFoundException ex) {
            }
          } else if (url.endsWith("/digitalKey")) {
            //make sure the handler doesn't fire since this is an app navigation and will reset the timer
            cancelWebViewLoadTimeoutHandler();

            // Opens the digital key screen through normal menu navigation.
            MenuItem mi = new MenuItem();
            mi.setLinkTarget("/digitalKey");
            MainActivity.mainActivityInstance.navigate(mi);

            return false;
          } else if (url.endsWith("/folioCharges")) {
            //make sure the handler doesn't fire since this is an app navigation and will reset the timer
            cancelWebViewLoadTimeoutHandler();

            //make certain the progresser won't show up on the folio page
            Progresser.close();
            // The progress dialog is closed first so it does not cover the folio charges list,
            // which is pushed as a new fragment.
            MainActivity.mainActivityInstance.startFragment(new FolioChargesListFragment(), "Folio Charges List", null, null, null);
            // A base64 vCard data URL is saved to a file and offered to a contacts app.
            return false;
          } else if (url.startsWith("data:text/vcard;base64,")) {
            //make sure the handler doesn't fire since this is now a contact file
            cancelWebViewLoadTimeoutHandler();

            //process contact list
            processContactList(url);
          } else {
            // Any other URL is reloaded by hand so that the configured custom headers go with it.
            // They are sent only when the host matches the content URL's host; other hosts get an
            // empty header map. Returning true stops the WebView's own plain load.
            view.loadUrl(url, isCustomContentHost(url) ? getCustomContentHeaders() : new HashMap<>());
            return true;
          }

          return true;
        }
        else{
          //make sure the handler doesn't fire since this is in this internal fragment
          //and will reset the timer
          cancelWebViewLoadTimeoutHandler();

          // Unlike the branches above, this path does not show a progress dialog.
          return super.shouldOverrideUrlLoading(view, request);
        }
      }
    });

    // A fully transparent background lets the parent layout show through until
    // performDelayedTransition gives it a background color.
    content.setBackgroundColor(0x00000000);
    content.getSettings().setJavaScriptEnabled(true);
    // Appends a bracketed marker to the default user agent so that pages can tell requests come
    // from this app.
    content.getSettings().setUserAgentString(content.getSettings().getUserAgentString() + " [FuelApp]");
    // Needed for window.open and target links to reach onCreateWindow, where they are loaded into
    // this same WebView.
    content.getSettings().setSupportMultipleWindows(true);
    content.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    content.getSettings().setDomStorageEnabled(true);
    content.getSettings().setUseWideViewPort(true);
    content.getSettings().setLoadWithOverviewMode(true);
    content.getSettings().setBuiltInZoomControls(true);
    content.getSettings().setDisplayZoomControls(false);
    // The inline progress bar that the page callbacks show and hide.
    progress = ((ProgressBar) view.findViewById(R.id.progress_bar));

    buttonsContainer = view.findViewById(R.id.custom_content_buttons_holder);
    button1 = buttonsContainer.findViewById(R.id.custom_content_button_1);
    button2 = buttonsContainer.findViewById(R.id.custom_content_button_2);
    button3 = buttonsContainer.findViewById(R.id.custom_content_button_3);

    button1IconView = button1.findViewById(R.id.custom_content_button_1_icon);
    button1LabelView = button1.findViewById(R.id.custom_content_button_1_label);
    button2IconView = button2.findViewById(R.id.custom_content_button_2_icon);
    button2LabelView = button2.findViewById(R.id.custom_content_button_2_label);
    button3IconView = button3.findViewById(R.id.custom_content_button_3_icon);
    button3LabelView = button3.findViewById(R.id.custom_content_button_3_label);

    // Button widths are set once the container has a real width. The listener removes itself only
    // after sizing at least one button, so it keeps waiting while the width is 0 or the button
    // list is null or empty.
    buttonsContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        // Each button gets an equal share of the container width, as computed in resizeButton.
        int width = buttonsContainer.getWidth();

        if (width > 0) {
          if (buttons != null && buttons.size() > 0) {
            // Only one, two or three buttons are sized. A larger list matches none of the
            // branches, but the listener is still removed.
            if (buttons.size() == 1) {
              CustomPageContentFragment.this.resizeButton(button1, width, 1);
            } else if (buttons.size() == 2) {
              CustomPageContentFragment.this.resizeButton(button1, width, 2);
              CustomPageContentFragment.this.resizeButton(button2, width, 2);
            } else if (buttons.size() == 3) {
              CustomPageContentFragment.this.resizeButton(button1, width, 3);
              CustomPageContentFragment.this.resizeButton(button2, width, 3);
              CustomPageContentFragment.this.resizeButton(button3, width, 3);

              // With three buttons, each one is narrow, so the icon and label text are set to the
              // smaller 13 and 14 dimension resources, in pixels.
              button1IconView.setTextSize(TypedValue.COMPLEX_UNIT_PX, CustomPageContentFragment.this.getResources().getDimensionPixelSize(R.dimen.text_size_13));
              button2IconView.setTextSize(TypedValue.COMPLEX_UNIT_PX, CustomPageContentFragment.this.getResources().getDimensionPixelSize(R.dimen.text_size_13));
              button3IconView.setTextSize(TypedValue.COMPLEX_UNIT_PX, CustomPageContentFragment.this.getResources().getDimensionPixelSize(R.dimen.text_size_13));

              button1LabelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, CustomPageContentFragment.this.getResources().getDimensionPixelSize(R.dimen.text_size_14));
              button2LabelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, CustomPageContentFragment.this.getResources().getDimensionPixelSize(R.dimen.text_size_14));
              button3LabelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, CustomPageContentFragment.this.getResources().getDimensionPixelSize(R.dimen.text_size_14));
            }

            buttonsContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
          }
        }
      }
    });

    // Any download the page starts goes through a confirmation dialog and then DownloadManager.
    content.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
      processDownload(url, contentDisposition, mimeType);
    });

    return view;
  }

  /**
   * Restores the keyboard resize mode and the title bar, and fetches the content again when the
   * view is being rebuilt from the back stack.
   */
  @Override
  public void onResume() {
    super.onResume();

    ((MainActivity) this.mActivity).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

    // The title bar text is captured only once. An unset bar gives an empty string, which is what
    // is restored later.
    if(cachedTitleBarText == null)
      cachedTitleBarText = (((MainActivity) mActivity).getTitleBarWasSet() ? ((MainActivity) mActivity).getTitleBarText() : "");

    if (!(((MainActivity) mActivity).getTitleBarWasSet()))
      ((MainActivity) mActivity).setTitleBar(true, true, cachedTitleBarText, SingleAppConfig.getInstance().getHotelName(), "CustomPageContentFragment", null);

    // A view rebuilt from the back stack has a new, empty WebView, so the content must be fetched
    // and rendered again.
    if(isRestoredFromBackstack)
      getData();
  }

  /**
   * Saves the activity used for API calls, dialogs and navigation. This version of onAttach runs
   * before onCreateView.
   */
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    this.mActivity = activity;
  }

  /**
   * Fetches the content by id and target URL, then renders it. Only the success path is handled
   * here.
   */
  @Override
  protected void getData() {
    PageContentAPI api = new PageContentAPI(mActivity);
    api.customPageContent(customId, customContentTargetUrl, new DefaultHttpCallback() {
      @Override
      public void onSuccess(ModelResult result) {
        CustomPageContentFragment.this.customContent = (CustomPageContent) result.getObj();

        // dataGetted records whether usable content arrived. updateUi still runs when it is null
        // and then shows the empty-content prompt.
        CustomPageContentFragment.this.dataGetted = CustomPageContentFragment.this.customContent != null;

        updateUi();
      }
    });
  }

  /**
   * Switches the keyboard back to pan mode and keeps it hidden while other screens are shown.
   */
  @Override
  public void onPause() {
    super.onPause();
    MainActivity.mainActivityInstance.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
  }

  /**
   * Renders customContent by type. "Free Form" is loaded as HTML with buttons. For "URL", a PDF
   * goes to an external viewer; any other URL gets cookies and custom headers, is loaded, and
   * starts the load timeout. Any other type loads nothing.
   */
  @Override
  protected void updateUi() {
    // Null or empty content shows an error prompt, hides the progress bar and stops here, so
    // nothing is loaded.
    if (customContent == null || StringUtils.isEmpty(customContent.getContent()))
    {
      Prompt.showDialog(mActivity, getString(R.string.prompt_error), getString(R.string.prompt_custom_page_empty));
      progress.setVisibility(View.GONE);
      return;
    }

    // Only a true value is copied, so this never clears a flag that was set earlier.
    if (customContent.getAdditionalConfig() != null) {
      if (customContent.getAdditionalConfig().getNavigateToWebViewOnPageStart())
        navigateToWebViewOnPageStart = customContent.getAdditionalConfig().getNavigateToWebViewOnPageStart();
    }

    // Content that looks like a link (http, sms:, tel:, mailto:, YouTube or .pdf) is treated as a
    // URL whatever type the menu item had. For example, "Free Form" content of "tel:123" becomes
    // type "URL".
    if(customContent.getContent().startsWith("http") || customContent.getContent().startsWith("sms:") || customContent.getContent().startsWith("tel:") || customContent.getContent().startsWith("mailto:") ||
       customContent.getContent().contains("youtube.com") || customContent.getContent().endsWith(".pdf")){
      this.mMenuItem.setCustomContentType("URL");
    }

    switch (this.mMenuItem.getCustomContentType()) {
      case "Free Form":
        setUpButtons();
        // A null base URL loads the HTML with no origin, so relative links in it have nothing to
        // resolve against.
        content.loadDataWithBaseURL(null, customContent.getContent(), "text/html", "utf-8", null);
        break;
      case "URL":
        // A PDF replaces this screen: the fragment is popped, and a menu item is opened that asks
        // for the system browser.
        if (customContent.getContent() != null && customContent.getContent().endsWith(".pdf")) {
          MenuItem pdfMI = new MenuItem();
          pdfMI.setLinkTarget(customContent.getContent());
          pdfMI.setOpenInSystemBrowser(true);
          ((MainActivity) getContext()).popBackStack();
          ((MainActivity) mActivity).navigate(pdfMI);
        } else {
          // Tracks whether member cookies were just installed, so that the custom-content cookie
          // below does not wipe them.
          boolean clearMemberCookies = true;
          List<MemberCookie> memberCookies = Utils.getMemberCookies();
          // Member cookies replace every existing WebView cookie. Entries with no name are
          // skipped, and each cookie is set for its own domain with third-party cookies allowed.
          if(memberCookies != null && memberCookies.size() > 0) {
            clearMemberCookies = false;
            CookieManager cookieManager = android.webkit.CookieManager.getInstance();
            cookieManager.removeAllCookies(null);
            for (MemberCookie cookie : memberCookies) {
              if(cookie.getCookieName() != null && cookie.getCookieName().length() > 0){
                cookieManager.setAcceptCookie(true);
                cookieManager.setAcceptThirdPartyCookies(content, true);
                String cookieString = cookie.getCookieName() + "=" + cookie.getCookieValue();
                cookieManager.setCookie(cookie.getCookieDomain(), cookieString);
              }
            }
          }

          if(customContent.getAdditionalConfig() != null) {
            CustomContentAdditionalConfig additionalconfig = customContent.getAdditionalConfig();
            //if force Reauthorize is true, then log the member out and go back to login page
            if(additionalconfig.getForceReauthorize()){
              // With forced reauthorization, the member is logged out on the server and then on
              // the device, and the screen config is fetched again. processMemberLogout runs
              // whether or not that fetch succeeds. The URL is never loaded.
              Utils.memberLogout(new DefaultHttpCallback() {
                @Override
                public void onSuccess(ModelResult result){
                  Utils.clearMember((MainActivity) mainActivity);
                  DefaultHttpCallback appConfigCallback = new DefaultHttpCallback() {
                    @Override
                    public void onSuccess(ModelResult result) {
                      ScreenConfig config = (ScreenConfig) result.getObj();

                      // A null config keeps the current screen config.
                      if (config != null)
                        SingleAppConfig.getInstance().setScreenConfig(config);

                      processMemberLogout();
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMessage) {
                      processMemberLogout();
                    }
                  };

                  AppConfigAPI api = new AppConfigAPI(MainActivity.mainActivityInstance);
                  api.screenConfig(appConfigCallback);
                }
              }, mainActivity);

              // Closes the progress dialog at once; the rest of the logout runs asynchronously.
              closeProgresser();

              return;
            }

            //set the device id cookies on the webview
            Utils.setDeviceIdCookies(content);

            //try to pick up the cookie if there is one
            if(additionalconfig.getCookie() != null && additionalconfig.getCookie().getCookieName() != null && additionalconfig.getCookie().getCookieName().length() > 0){
              // The single configured cookie is set only when it has a non-empty name.
              CustomContentCookie customContentCookie = additionalconfig.getCookie();

              //clear cookies first
              android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();

              //do not clear the member cookies
              if(clearMemberCookies){
                // Existing cookies are cleared only when no member cookies were set above.
                // Otherwise the custom cookie is added next to them.
                cookieManager.removeAllCookies(null);
              }

              cookieManager.setAcceptCookie(true);
              cookieManager.setAcceptThirdPartyCookies(content, true);

              String cookieString = customContentCookie.getCookieName() + "=" + customContentCookie.getCookieValue();
              cookieManager.setCookie(customContentCookie.getCookieDomain(), cookieString);
            }
          }

          // Member and app placeholders are replaced in the URL before it is loaded, so the page
          // receives real values.
          insertDynamicWebViewVariables(customContent);
          //get custom header and load url
          HashMap<String,String> customHeaderMap = getCustomContentHeaders();
          // The first load always carries the configured headers. Later navigations add them only
          // for the same host, as checked in shouldOverrideUrlLoading.
          content.loadUrl(customContent.getContent(), customHeaderMap);

          // The timeout is armed only for remote URL loads, not for inline HTML.
          startWebViewLoadTimeoutHandler();
        }
    }
  }

  /**
   * Builds the analytics name from the id and title. For example, id 42 with the title "Spa" gives
   * "Custom Content-ID#42-Spa". With the title "Custom Page" or an empty title it gives "Custom
   * Content-ID#42".
   */
  @Override
  public String getScreenName() {
    String screenName = "";
    screenName = "Custom Content-ID#"+customId;

    if(!StringUtils.isEmpty(title) && !title.equals("Custom Page")) {
      screenName += "-"+title;
    }

    return screenName;
  }

  /**
   * Shows and binds up to three buttons. The container is hidden when there are no buttons.
   * Entries past the third are ignored.
   */
  private void setUpButtons() {
    if (buttons == null || buttons.size() == 0) {
      buttonsContainer.setVisibility(View.GONE);
      return;
    }

    // The itinerary item takes the title as it is at this moment, before any page title arrives.
    itineraryItem = new ItineraryItem(title);

    buttonsContainer.setVisibility(View.VISIBLE);

    for (int i = 0; i < buttons.size(); i++) {
      String label = buttons.get(i).getLabel();
      String backgroundColor = buttons.get(i).getBackgroundColor();
      String link = buttons.get(i).getLink();
      String faIcon = "";
      // An icon is shown only when it is non-empty and not flagged to ignore. It is rendered
      // through Html.fromHtml, so entity text becomes the displayed character.
      if(buttons.get(i).getIcon() != null && buttons.get(i).getIcon().length() > 0 && !buttons.get(i).getIgnoreIcon()){
        faIcon = buttons.get(i).getIcon();
      }

      if (i == 0) {
        button1.setVisibility(View.VISIBLE);
        button1LabelView.setText(label);
        // Color.parseColor throws on a background color it cannot read, and nothing here catches
        // that exception.
        button1.setBackgroundColor(Color.parseColor(backgroundColor));

        button1IconView.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
        button1LabelView.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));

        if(faIcon.length() > 0)
          button1IconView.setText(Html.fromHtml(faIcon));

        // A link of "itinerary" makes the button add the page to the itinerary. Any other link
        // goes to buttonAction with the button's index.
        if (link.equals("itinerary"))
          button1.setOnClickListener(new AddToItineraryListener(mActivity, itineraryItem, button1, button1LabelView));
        else
          button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              CustomPageContentFragment.this.buttonAction(0);
            }
          });
      } else if (i == 1) {
        button2.setVisibility(View.VISIBLE);
        button2LabelView.setText(label);
        button2.setBackgroundColor(Color.parseColor(backgroundColor));

        button2IconView.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
        button2LabelView.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));

        if(faIcon.length() > 0)
          button2IconView.setText(Html.fromHtml(faIcon));

        if (link.equals("itinerary"))
          button2.setOnClickListener(new AddToItineraryListener(mActivity, itineraryItem, button2, button2LabelView));
        else
          button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              CustomPageContentFragment.this.buttonAction(1);
            }
          });
      } else if (i == 2) {
        button3.setVisibility(View.VISIBLE);
        button3LabelView.setText(label);
        button3.setBackgroundColor(Color.parseColor(backgroundColor));

        button3IconView.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
        button3LabelView.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));

        if(faIcon.length() > 0)
          button3IconView.setText(Html.fromHtml(faIcon));

        if (link.equals("itinerary"))
          button3.setOnClickListener(new AddToItineraryListener(mActivity, itineraryItem, button3, button3LabelView));
        else
          button3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              CustomPageContentFragment.this.buttonAction(2);
            }
          });
      }
    }
  }

  /**
   * Runs a button's link. A tel: link asks for confirmation before calling; any other link is
   * opened by menu navigation, and PDFs are marked to open in the system browser.
   */
  private void buttonAction(int whichButton) {
    String buttonUrl = buttons.get(whichButton).getLink();

    if (buttonUrl.startsWith("tel:")) {
      Prompt.showOkCancelDialog(getActivity(), getString(R.string.prompt_confirmation), buttonUrl,
        new OnCallListener(getActivity(), buttonUrl));
    } else {
      MenuItem mi = new MenuItem();
      mi.setLinkTarget(buttonUrl);
      if(buttonUrl != null && buttonUrl.endsWith(".pdf"))
        mi.setOpenInSystemBrowser(true);

      ((MainActivity) mActivity).navigate(mi);
    }
  }

  /**
   * Gives each button an equal share of the width, less 10 px. For example, with a width of 1080
   * and 3 buttons, each button is 1080 / 3 - 10 = 350 px wide. The measured height is kept, and
   * the margins are 10 px at the sides and bottom and 40 px at the top.
   */
  private void resizeButton(LinearLayout button, int mainContainerWidth, int numOfButton) {
    int width = mainContainerWidth / numOfButton - 10;
    int height = button.getHeight();
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
    layoutParams.setMargins(10, 40, 10, 10);
    button.setLayoutParams(layoutParams);
  }

  /**
   * A delayed transition needs both a non-empty configured console message and a menu item that
   * asks for it. Otherwise, the page is revealed when it starts loading.
   */
  private boolean hasWebViewDelayedTransition(){
    return SingleAppConfig.getInstance().getWebviewTransitionConsoleMessage() != null &&  SingleAppConfig.getInstance().getWebviewTransitionConsoleMessage().length() > 0 && mMenuItem.getDelayedTransition();
  }

  /**
   * Replaces placeholders in the content URL, ignoring case. The member placeholders are replaced
   * only when a non-empty stored value exists; {Platform} becomes "android" and {AppName} becomes
   * the app name. Any exception is ignored, so replacements made before it stay.
   */
  private void insertDynamicWebViewVariables(CustomPageContent customPageContent){
    try {
      // For example, content "…?m={membernumber}" with the stored reference "1001" becomes
      // "…?m=1001". Without a stored reference, the placeholder is left as it is.
      if (StringUtils.containsIgnoreCase(customPageContent.getContent(), "{MemberNumber}") &&
          Utils.getSharePersistent(MainActivity.mainActivityInstance, "MEMBER_REFERENCE") != null &&
          Utils.getSharePersistent(MainActivity.mainActivityInstance, "MEMBER_REFERENCE").length() > 0) {
        customPageContent.setContent(customPageContent.getContent().replaceAll("(?i)\\{MemberNumber\\}", Utils.getSharePersistent(MainActivity.mainActivityInstance, "MEMBER_REFERENCE")));
      }
      if (StringUtils.containsIgnoreCase(customPageContent.getContent(), "{MemberFirstName}") &&
          Utils.getSharePersistent(MainActivity.mainActivityInstance, "FIRST_NAME") != null &&
          Utils.getSharePersistent(MainActivity.mainActivityInstance, "FIRST_NAME").length() > 0) {
        customPageContent.setContent(customPageContent.getContent().replaceAll("(?i)\\{MemberFirstName\\}", Utils.getSharePersistent(MainActivity.mainActivityInstance, "FIRST_NAME")));
      }
      if (StringUtils.containsIgnoreCase(customPageContent.getContent(), "{MemberLastName}") &&
          Utils.getSharePersistent(MainActivity.mainActivityInstance, "LAST_NAME") != null &&
          Utils.getSharePersistent(MainActivity.mainActivityInstance, "LAST_NAME").length() > 0) {
        customPageContent.setContent(customPageContent.getContent().replaceAll("(?i)\\{MemberLastName\\}", Utils.getSharePersistent(MainActivity.mainActivityInstance, "LAST_NAME")));
      }
      if (StringUtils.containsIgnoreCase(customPageContent.getContent(), "{MemberId}") &&
          Utils.getSharePersistent(MainActivity.mainActivityInstance, "MEMBER_EXTERNAL_ID") != null &&
          !Utils.getSharePersistent(MainActivity.mainActivityInstance, "MEMBER_EXTERNAL_ID").isEmpty()) {
        customPageContent.setContent(customPageContent.getContent().replaceAll("(?i)\\{MemberId\\}", Utils.getSharePersistent(MainActivity.mainActivityInstance, "MEMBER_EXTERNAL_ID")));
      }
      if (StringUtils.containsIgnoreCase(customPageContent.getContent(), "{Platform}")) {
        customPageContent.setContent(customPageContent.getContent().replaceAll("(?i)\\{Platform\\}", "android"));
      }
      if (StringUtils.containsIgnoreCase(customPageContent.getContent(), "{AppName}")) {
        customPageContent.setContent(customPageContent.getContent().replaceAll("(?i)\\{AppName\\}", MainActivity.mainActivityInstance.getString(R.string.app_name)));
      }
    }
    catch(Exception ex){

    }
  }

  /**
   * Finishes a forced reauthorization. It resets messages, the menu and the property data, tells
   * observers not to show this page, goes home, then opens this same menu item again as gated. The
   * order leaves the content on top of home.
   */
  private void processMemberLogout() {
    mainActivity.clearMessages();
    mainActivity.initSlidingMenu();

    //load the property again
    mainActivity.getProperty();

    //cancel delayed transition so the page doesn't show
    webViewModel.getWebViewLoaded().setValue(ShouldPerformDelayedTransition.NO);

    //navigate to the homepage
    MenuItem mi = new MenuItem();
    mi.setLinkTarget("/home-single");
    mainActivity.navigate(mi);

    //add this page back in to the stack
    mMenuItem.setIsGated(true);
    mainActivity.navigate(mMenuItem);
  }

  /**
   * Closes the shared progress dialog only when it is showing, so repeat calls do nothing.
   */
  private void closeProgresser(){
    if(Progresser.isProgressDialogShowing())
      Progresser.close();
  }

  /**
   * Reveals the page. If the parent has no background yet, it gets the configured body color so
   * the transparent WebView is not see-through, and then observers get YES.
   */
  private void performDelayedTransition(){
    if(parent != null && parent.getBackground() == null)
      parent.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("body_background"));

    webViewModel.getWebViewLoaded().setValue(ShouldPerformDelayedTransition.YES);
  }

  /**
   * Builds a header map from the configured header list. Duplicate keys keep the last value. This
   * expects customContent to be loaded already.
   */
  private HashMap<String,String> getCustomContentHeaders(){
    HashMap<String,String> headers = new HashMap<>();

    if(customContent.getAdditionalConfig() != null &&
       customContent.getAdditionalConfig().getHeaders() != null &&
       customContent.getAdditionalConfig().getHeaders().size() > 0) {
      for (CustomContentHeader header : customContent.getAdditionalConfig().getHeaders())
        headers.put(header.getKey(), header.getValue());
    }

    return headers;
  }

  /**
   * True only when both URLs have a host and the hosts match, ignoring case. For example, a
   * content URL on host a.com matches a link to A.com/page; a link to b.com does not match.
   */
  private boolean isCustomContentHost(String url){
    if(customContent == null || customContent.getContent() == null || url == null)
      return false;

    String contentHost = Uri.parse(customContent.getContent()).getHost();
    String urlHost = Uri.parse(url).getHost();
    return contentHost != null && contentHost.equalsIgnoreCase(urlHost);
  }

  /**
   * Sends a console command and the current content URL to analytics. Any failure is ignored.
   */
  private void tokenRefreshLog(String populatedLink){
    try {
      AppAnalyticsAPI api = new AppAnalyticsAPI(mainActivity);
      api.consoleLog(customContent != null ? customContent.getContent() : "", populatedLink);
    }
    catch(Exception ex){
    }
  }

  /**
   * Splits the message on the prefix. For example, a prefix followed by a URL gives an empty first
   * part and the URL, which is two parts, so the URL is loaded with the progress dialog shown. A
   * message where the prefix appears again gives more parts and is ignored.
   */
  private void redirectToConsoleUrl(String internalMessage, String prefix){
        String url = null;
        String[] urlParts = internalMessage.split(prefix);
        if (urlParts.length == 2) {
          url = urlParts[1];
          showProgressOnRedirect = true;

          Progresser.show(MainActivity.mainActivityInstance);

          //now navigate
          content.loadUrl(url);
        }
  }

  /**
   * Closes any progress dialog and derives a file name from the URL, Content-Disposition and MIME
   * type, then asks for confirmation. Any exception drops the download silently.
   */
  private void processDownload(String url, String contentDisposition, String mimeType){
    try {
      //in case a progresser was open, close it.
      closeProgresser();

      String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);

      showDownloadConfirmationDialog(url, mimeType, fileName);
    }
    catch(Exception ex){

    }
  }

  /**
   * The dialog cannot be dismissed by tapping outside it. Only Yes starts the download; No simply
   * closes it.
   */
  private void showDownloadConfirmationDialog(String url, String mimeType, String fileName){
    AlertDialog confirmDialog = new AlertDialog.Builder(MainActivity.mainActivityInstance, android.R.style.Theme_Material_Dialog_Alert).setTitle("File Download")
      .setMessage("Do you want to download the file " + fileName)
      .setPositiveButton("Yes", (dialog, whichButton) -> {
        dialog.dismiss();

        startDownload(url, mimeType, fileName);
      })
      .setNegativeButton("No", null)
      .setIcon(android.R.drawable.stat_sys_download).setCancelable(false).show();
  }

  /**
   * Queues the file to the public Downloads folder under the guessed name. The system shows a
   * notification while it runs and after it completes. This uses the attached activity to reach
   * DownloadManager.
   */
  private void startDownload(String url, String mimeType, String fileName){
    DownloadManager.Request request = new DownloadManager.Request(
      Uri.parse(url));
    request.setMimeType(mimeType);
    request.setDescription("Downloading file...");
    request.setTitle(fileName);
    request.allowScanningByMediaScanner();
    request.setDestinationInExternalPublicDir(
      Environment.DIRECTORY_DOWNLOADS, fileName);
    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
    DownloadManager dm = (DownloadManager) mActivity.getSystemService(Context.DOWNLOAD_SERVICE);
    dm.enqueue(request);
  }

  /**
   * Decodes the vCard data URL into a saved file, shares it through a FileProvider URI with read
   * permission, and asks a contacts app to open it. A missing file or any exception shows an error
   * alert instead.
   */
  private void processContactList(String base64BYtes){
    try {
      String fullPath;

      // Step 1: Call the createAndSaveFileFromBase64Url method
      fullPath = FileUtils.createAndSaveFileFromBase64Url(MainActivity.mainActivityInstance, base64BYtes);

      // Step 2: Access the saved file
      File pdfFile = new File(fullPath);

      // Step 3: Display or process the file
      if (pdfFile.exists()) {
        // The VIEW intent carries the content URI as its data with the vCard MIME type. Without
        // the read grant flag, the receiving app could not open the private file.
        Intent intentReader = new Intent(Intent.ACTION_VIEW);

        //uri to contacts
        Uri contactsUri = FileProvider.getUriForFile(MainActivity.mainActivityInstance,
                                                     "com.guestexpressjonasclubapp.pinevalleycountryclub.files.fileprovider",
                                                     pdfFile);

        intentReader.putExtra(MediaStore.EXTRA_OUTPUT, contactsUri);
        intentReader.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intentReader.setDataAndType(contactsUri, "text/x-vcard");

        MainActivity.mainActivityInstance.startActivity(intentReader);
      } else {
        contactSyncAlert();
      }
    }
    catch(Exception ex){
      contactSyncAlert();
    }
  }

  /**
   * A cancellable alert reporting that the contact file could not be viewed.
   */
  private void contactSyncAlert(){
    new AlertDialog.Builder(MainActivity.mainActivityInstance, android.R.style.Theme_Material_Dialog_Alert).setTitle("Add To Contacts Error").setMessage("There is a problem viewing the contact file.")
      .setPositiveButton("OK", (dialog, whichButton) -> {
        dialog.dismiss();
      })
      .setIcon(android.R.drawable.ic_dialog_alert).setCancelable(true).show();
  }

  /**
   * Schedules a check after the configured number of seconds; a value of 0 turns the timeout off.
   * If no page has finished by then, the WebView is paused and the user chooses to wait, which
   * restarts the full timeout, or to exit to the home screen.
   */
  private void startWebViewLoadTimeoutHandler(){
      //do not set the timeout if it is disabled
      if(SingleAppConfig.getInstance().getWebViewLoadTimeout() == 0)
        return;

      // This Handler is bound to the calling thread's looper, which here is the main thread, so
      // the task can show a dialog.
      webViewLoadTimeoutHandler = new Handler();

      webViewLoadTimeoutTask = () -> {
          //if on page finished has fired, the webview has loaded so don't display the alert
          if(!onPageFinishedFired) {
              // Pauses the WebView while the dialog is up; Wait resumes it.
              content.onPause();
              webViewLoadTimeoutAlert = new AlertDialog.Builder(MainActivity.mainActivityInstance, android.R.style.Theme_Material_Dialog_Alert).setTitle("Loading Taking Longer Than Expected")
                      .setMessage("Would you like to continue waiting, or return to the previous screen?")
                      .setPositiveButton("Wait", (dialog, whichButton) -> {
                          try {
                              // Cancelling first clears the old handler and task, so the restart
                              // below arms exactly one new timeout.
                              cancelWebViewLoadTimeoutHandler();
                              content.onResume();
                              startWebViewLoadTimeoutHandler();
                          }
                          catch(Exception ex){

                          }
                      })
                      .setNegativeButton("Exit", (dialog, whichButton) -> {
                          try {
                              // Exit tells observers not to show the page, pops this fragment and
                              // returns to the home screen.
                              cancelWebViewLoadTimeoutHandler();
                              closeProgresser();
                              webViewModel.getWebViewLoaded().setValue(ShouldPerformDelayedTransition.NO);
                              MainActivity.mainActivityInstance.popBackStack();
                              MainActivity.mainActivityInstance.clearBackStackAndGoHomeSingle();
                          }
                          catch(Exception ex){

                          }
                      })
                      .setIcon(android.R.drawable.ic_dialog_alert).setCancelable(false).create();

              webViewLoadTimeoutAlert.show();
          }
      };

      //get timeout value (sec) from screen config and convert to milliseconds
      int timeoutMS = SingleAppConfig.getInstance().getWebViewLoadTimeout() * 1000;
      // The config value is in seconds. For example, 20 becomes 20000 ms.
      webViewLoadTimeoutHandler.postDelayed(webViewLoadTimeoutTask, timeoutMS);
  }

  /**
   * Removes any pending timeout task and dismisses the timeout alert if it is showing. Calling it
   * when nothing is pending does nothing.
   */
  private void cancelWebViewLoadTimeoutHandler(){
      if(webViewLoadTimeoutHandler != null && webViewLoadTimeoutTask != null){
          webViewLoadTimeoutHandler.removeCallbacks(webViewLoadTimeoutTask);
          // Clearing both references marks that no timeout is pending, so later cancels skip this
          // block.
          webViewLoadTimeoutHandler = null;
          webViewLoadTimeoutTask = null;
      }

      if(webViewLoadTimeoutAlert != null && webViewLoadTimeoutAlert.isShowing()){
          webViewLoadTimeoutAlert.dismiss();
      }
  }
}
