/*
 * Builds the welcome screen, whose title, body and button text come from server welcome content,
 * and whose button opens HomeFragment. getData fetches the welcome content through a cached call.
 * Its callback fills the text, then starts the branding request, then picks a background image for
 * the activity's main layout. The branding callback updates the logo and marks the data as loaded
 * once both results are held. updateUi reapplies text and logo from the stored fields.
 */
package com.seltetor.fragments.welcome;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.WelcomeBaseFragment;
import com.seltetor.models.BackgroundImageOptions;
import com.seltetor.models.BrandingItem;
import com.seltetor.models.Screen;
import com.seltetor.models.ScreenConfig;
import com.seltetor.models.WelcomeContent;
import com.seltetor.sdk.AppComponentsAPI;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.ModelResult;
import com.seltetor.utils.ImageUtils;
import com.seltetor.utils.TypefaceUtils;
import com.seltetor.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Welcome Interface
 */
public class WelcomeFragment extends WelcomeBaseFragment implements
		View.OnClickListener {

	/**
	 * Screen name returned by getScreenName.
	 */
	public static final String Tag = "Welcome";
	private ImageView logo;
	private TextView title;
	private TextView content;
	private Button letsgo;
	private List<WelcomeContent> wcs;
	/**
	 * The activity's main layout, not this fragment's view, is what receives the background image.
	 */
	private RelativeLayout mainLayout;
	private BrandingItem branding;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		MainActivity activity = (MainActivity) getActivity();
		mainLayout = activity.getMainLayout();
		View view = inflater.inflate(R.layout.f_welcome, null);
		logo = (ImageView) view.findViewById(R.id.logo_image);
		// The logo starts hidden and nothing here makes it visible again, although
		// updateHeaderLogo still sets its image.
		logo.setVisibility(View.GONE);
		letsgo = (Button) view.findViewById(R.id.lets_go);
		letsgo.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
		letsgo.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
		letsgo.setOnClickListener(this);
		title = (TextView) view.findViewById(R.id.welcome_title);
		content = (TextView) view.findViewById(R.id.welcome_content);
		
		title.setTextColor(SingleAppConfig.getInstance().colorForKey("body_heading"));
		content.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));

		// Fonts are loaded from asset paths through TypefaceUtils.
		TypefaceUtils.setTypeface(getActivity(), letsgo, "fonts/Figtree-SemiBold.ttf");
		TypefaceUtils.setTypeface(getActivity(), title, "fonts/Figtree-Regular.ttf");
		TypefaceUtils.setTypeface(getActivity(), content, "fonts/Figtree-Light.ttf");
		
		// In a hybrid app the tab menu's toolbar items are cleared when this screen is built.
		if (SingleAppConfig.getInstance().isHybridApp()) {
			activity.getTabMenu().clearToolbarItems();
		}

		return view;
	}

	@Override
	public void getData() {
		AppComponentsAPI appComAPI = new AppComponentsAPI(getActivity());
		// Only onSuccess is overridden, so on failure the fields stay unset and branding is never
		// requested.
		appComAPI.welcomeScreenContentWithCache(new DefaultHttpCallback() {

			@Override
			public void onSuccess(ModelResult model) {
				// Unchecked cast; the result list is assumed to hold WelcomeContent items.
				wcs = (List<WelcomeContent>) model.getList();
				updateComponent();
				// Branding is requested only after the welcome content arrives, so the two
				// requests run one after the other.
				getBranding();
				applyHomeScreenSettings(mainLayout);				
			}
		});
	}

	private void getBranding() {
		AppComponentsAPI appComAPI = new AppComponentsAPI(getActivity());
		appComAPI.brandingItemsWitchCache(new DefaultHttpCallback() {

			@Override
			public void onSuccess(ModelResult model) {
				branding = (BrandingItem) model.getObj();
				updateHeaderLogo();
				// dataGetted becomes true only when both the content list and the branding item
				// are non-null.
				dataGetted = (wcs != null) && (branding != null);
			}

		});
	}

	protected void updateHeaderLogo() {
		if (branding != null) {

			// RGB_565 stores 2 bytes per pixel with no alpha; the home_screen_logo drawable is
			// shown while loading, on failure and for an empty URI.
			DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
					.showImageForEmptyUri(R.drawable.home_screen_logo).showImageOnFail(R.drawable.home_screen_logo)
					.showImageOnLoading(R.drawable.home_screen_logo).build();

			// With a null URI, Universal Image Loader shows the empty-URI image, so the logo is
			// always the bundled drawable.
			ImageLoader.getInstance().displayImage(null, logo, options);
		}
	}

	private void updateComponent() {
		if (wcs != null && !wcs.isEmpty()) {
			for (WelcomeContent w : wcs) {
				// Entries are matched by location key, and other locations are ignored; if a key
				// repeats, the last entry wins.
				if ("MainTitle".equals(w.getContentLocation())) {
					title.setText(w.getContent());
				} else if ("MainBody".equals(w.getContentLocation())) {
					content.setText(w.getContent());
				} else if ("MainCloseButton".equals(w.getContentLocation())) {
					letsgo.setText(w.getContent());
				}
			}
		}
	}

	/**
	 * Uses the active home screen's background image if it has one, otherwise the
	 * global home screen background image, otherwise the default drawable.
	 */
	private void applyHomeScreenSettings(View view) {
		ScreenConfig screenConfig = SingleAppConfig.getInstance().getScreenConfig();
		List<Screen> screens = SingleAppConfig.getInstance().getScreens();
		String imageUrl = "";
		String globalImageUrl = screenConfig != null && screenConfig.getHasHomescreenBackgroundImage()
				&& screenConfig.getHomeScreenBackgroundImageUrl().length() > 0
				&& screenConfig.getHomeScreenBackgroundImageUrl().startsWith("https://")
				? screenConfig.getHomeScreenBackgroundImageUrl() : "";

		Screen homeScreen = null;
		// Picks the first screen whose Android fragment is HomeFragment.
		if (screens != null && screens.size() > 0) {
			for (int i = 0; i < screens.size(); i++) {
				if (screens.get(i).getAndroidFragment().equals("HomeFragment")) {
					homeScreen = screens.get(i);
					break;
				}
			}
		}

		// When an active home screen config exists, only its own image is considered. Example:
		// active, with no image background, leaves imageUrl as "", so the palm-tree drawable is
		// used even if a global URL is set. The global URL is used only when no active config is
		// found.
		if (homeScreen != null && homeScreen.getScreenConfigDetails() != null
				&& homeScreen.getScreenConfigDetails().getIsActive()) {
			if (homeScreen.getScreenConfigDetails().getHasImageBackground()
					&& homeScreen.getScreenConfigDetails().getImageBackgroundUrl().length() > 0
					&& homeScreen.getScreenConfigDetails().getImageBackgroundUrl().startsWith("https://")) {
				imageUrl = homeScreen.getScreenConfigDetails().getImageBackgroundUrl();
			}
		} else {
			imageUrl = globalImageUrl;
		}

		if (imageUrl.length() > 0) {
			BackgroundImageOptions options = new BackgroundImageOptions();
			options.setBackgroundImageUrl(imageUrl);
			// Opacity 1.0 draws the image fully opaque.
			options.setBackgroundImageOpacity(1.0);
			ImageUtils.LoadBackgroundImageFromUrl((MainActivity) getActivity(), view, options);
			return;
		}
		// Reached only when no usable https URL was chosen.
		view.setBackgroundResource(R.drawable.bg_palm_trees);
	}

	@Override
	protected void updateUi() {
		// Reapplies text and logo from data already fetched, without any new request.
		updateComponent();
		updateHeaderLogo();
	}

	@Override
	public void onClick(View v) {
		((MainActivity) getActivity()).startFragment(new HomeFragment(), "Home", null, null,
				null);
	}

	@Override
	public void onResume() {
		super.onResume();
		MainActivity activity = (MainActivity) getActivity();
		
		// the result of this check is not used
		Utils.getProperties().getProperty("IsMultiPropertyMobileApp").toLowerCase().equals("true");
		// Shows the hotel name as the title, with no subtitle.
		activity.setTitleBar(false, false, SingleAppConfig.getInstance().getHotelName(), "", "WelcomeFragment", null);
	}

	@Override
	public String getScreenName() {
		return Tag;
	}
}
