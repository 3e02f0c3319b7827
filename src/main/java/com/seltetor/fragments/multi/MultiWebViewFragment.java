/*
 * Shows web content in a WebView, chosen by fragment arguments: a direct link, inline HTML, or a
 * custom page fetched by id. getData fetches custom content when customId is positive. That
 * content becomes the link if it starts with "http" and the inline HTML otherwise, and updateUi
 * loads the link in preference to the HTML. For the member login and register type, each finished
 * page URL is checked for an "iqportalid=" parameter. When one is found, the decoded value is used
 * to log in through MembersAPI, the member is stored, and the member details are fetched and
 * stored. The keyboard resize mode is switched while the fragment is resumed and restored on
 * pause.
 */
package com.seltetor.fragments.multi;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.seltetor.R;
import com.seltetor.config.MultiAppConfig;
import com.seltetor.fragments.BaseFragment;
import com.seltetor.fragments.MainActivity;
import com.seltetor.models.CustomPageContent;
import com.seltetor.models.MemberDetail;
import com.seltetor.models.MemberInfo;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.MembersAPI;
import com.seltetor.sdk.ModelResult;
import com.seltetor.sdk.PageContentAPI;
import com.seltetor.utils.StringUtils;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.MultiNavigation;
import com.seltetor.widgets.dialogs.Prompt;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class MultiWebViewFragment extends BaseFragment {
	public static final int TYPE_BOOK = 0;
    public static final int TYPE_MEMBER_LOGIN = 1;
    /**
     * Has the same value, 1, as TYPE_MEMBER_LOGIN, so the two types behave identically wherever
     * type is compared.
     */
    public static final int TYPE_MEMBER_REGISTER = 1;
    public static final int TYPE_MEMBER_LANDING = 2;
    public static final int TYPE_CUSTOM = 3;

    public static final String Tag = "Multi Web View";
    private int type;
    /**
     * Set in onAttach. The APIs, callbacks and window mode changes all depend on it being attached
     * first.
     */
    protected Activity mActivity;
    private WebView content;
    private ProgressBar progress;
    private String title, link, htmlData;
    private CustomPageContent customContent;
    private int customId;
    private MultiNavigation multiNavigation;


	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title = "";
        link = "";
        type = TYPE_BOOK;
        htmlData = "";

        customId = 0;

        // Every field is overwritten when arguments exist. Missing int keys read as 0, which means
        // TYPE_BOOK and no custom page, and missing string keys read as null.
        Bundle bundle = getArguments();
        if (bundle != null){
            title = bundle.getString("title");
            link = bundle.getString("link");
            type = bundle.getInt("type");
            htmlData = bundle.getString("htmlData");
            customId = bundle.getInt("customId");
        }

	}


    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Passing false keeps the fragment manager, not the inflater, in charge of attaching the
        // view.
        View view = inflater.inflate(R.layout.multi_web_view, container, false);
        multiNavigation = (MultiNavigation) view.findViewById(R.id.multiNavigation);
        multiNavigation.setMultiNavigationTitle(title);

        // Only member screens recolour the title bar. Other types keep the navigation widget's
        // default background.
        if(type == TYPE_MEMBER_LOGIN || type == TYPE_MEMBER_REGISTER || type == TYPE_MEMBER_LANDING)
            multiNavigation.setBackgroundColor(MultiAppConfig.getInstance().colorForKey("title_bar_background"));

        content = (WebView) view.findViewById(R.id.webview);
        progress = (ProgressBar) view.findViewById(R.id.progress_bar);

        // Load every non-empty URL inside this web view
        content.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (StringUtils.isEmpty(url)) {
                    return super.shouldOverrideUrlLoading(view, url);
                }
                else {
                    // Returning true after loading tells the WebView that this navigation was
                    // handled here.
                    view.loadUrl(url);
                    return true;
                }

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The search runs on a lowercased copy, but the index is applied to the original
                // URL, so the parameter name matches in any case. For example, in
                // "...?IqPortalId=ab%20c" the 11 characters after the index are skipped and
                // "ab%20c" decodes to "ab c". Everything to the end of the URL is taken, including
                // any later parameters.
                int setUp = url.toLowerCase().indexOf("iqportalid=");
                if((type == TYPE_MEMBER_LOGIN || type == TYPE_MEMBER_REGISTER) && setUp > -1){

                    String id = "";
                    try {
                        id = URLDecoder.decode(url.substring(setUp + "iqportalid=".length(), url.length()), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        // Java requires every platform to support UTF-8, so this branch is not
                        // expected to run.
                        throw new AssertionError("UTF-8 is unknown");
                    }
                    final MembersAPI api = new MembersAPI(mActivity);
                    // The login uses only the portal id, with empty username and password fields.
                    api.login("", "", id, true, new DefaultHttpCallback() {
                        @Override
                        public void onSuccess(ModelResult result) {
                            MemberInfo item = (MemberInfo) result.getObj();

                            if (item != null){
                                Utils.saveMember(mActivity, item);
                                DefaultHttpCallback callback = new DefaultHttpCallback(){
                                    @Override
                                    public void onSuccess(ModelResult result){
                                        MemberDetail item = (MemberDetail) result.getObj();

                                        if(item != null){
                                            Utils.saveMemberDetails(mActivity, item);
                                            loginSuccess();
                                        }

                                    }
                                };
                                // The token is read only after saveMember has run for the
                                // logged-in member.
                                api.memberDetails(Utils.getToken(mActivity), true, callback);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, String message) {
                            loginSuccess();
                        }
                    });
                }

                // Hidden on every finished page, whether or not the login branch ran.
                progress.setVisibility(View.GONE);
            }
        });
        content.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The progress bar is also hidden at full progress, which can happen before
                // onPageFinished.
                if(newProgress == 100)
                    progress.setVisibility(View.GONE);
                super.onProgressChanged(view, newProgress);

            }
        });

        content.getSettings().setJavaScriptEnabled(true); //Enable javascript in the webview
        // Appends a fixed marker to the device's default user agent rather than replacing it.
        content.getSettings().setUserAgentString(content.getSettings().getUserAgentString() + " [FuelApp]");
        content.getSettings().setUseWideViewPort(true);
        // Together with the wide viewport, pages are laid out at their declared viewport width and
        // initially zoomed out to fit the screen.
        content.getSettings().setLoadWithOverviewMode(true);
        content.getSettings().setBuiltInZoomControls(true);
        // Pinch zoom stays available, but the on-screen zoom buttons are hidden.
        content.getSettings().setDisplayZoomControls(false);


        return view;
    }

    private void loginSuccess(){
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mActivity = activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) mActivity).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onPause() {
        super.onPause();
        ((MainActivity) mActivity).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    protected void getData() {
        PageContentAPI api = new PageContentAPI(mActivity);
        DefaultHttpCallback callback = new DefaultHttpCallback(){
            @Override
            public void onSuccess(ModelResult result){
                customContent = (CustomPageContent)result.getObj();
                // Marks data as fetched only when content arrived. A null result returns without
                // loading anything.
                dataGetted = customContent != null;

                if(customContent == null) return;

                if(StringUtils.isEmpty(customContent.getContent())){
                    // Empty content shows an error and stops the spinner without touching the
                    // WebView.
                    Prompt.showDialog(mActivity, mActivity.getString(R.string.prompt_error), mActivity.getString(R.string.prompt_custom_page_empty));
                    progress.setVisibility(View.GONE);
                    return;
                }

                // Any content starting with "http", including "https", is treated as a URL to
                // load. Everything else is treated as HTML markup.
                if(customContent.getContent().startsWith("http")){
                    link = customContent.getContent();
                }
                else {
                    htmlData = customContent.getContent();
                }

                updateUi();
            }
        };
        // Without a positive custom id, the link or HTML from the arguments is loaded directly.
        if(customId > 0)
            api.customPageContentMulti(customId, callback);
        else
            updateUi();
    }

    @Override
    protected void updateUi() {        
        // A non-empty link always wins over htmlData, even when both were supplied.
        if(!StringUtils.isEmpty(link))
            content.loadUrl(link);
        else
            content.loadData(htmlData, "text/html", "utf-8");
    }

    @Override
    public String getScreenName() {
        switch (type){
            case TYPE_BOOK:
                return "Multi Book";
            // Because login and register share one value, both report "Multi Member Register".
            // TYPE_CUSTOM and any other value fall to the title.
            case TYPE_MEMBER_LOGIN:
                return "Multi Member Register";
            case TYPE_MEMBER_LANDING:
                return "Multi Member Landing";
            default:
                return title;
        }
    }
}
