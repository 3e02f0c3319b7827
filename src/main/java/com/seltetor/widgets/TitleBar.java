/*
 * Builds a title bar from the widget_title_bar layout, colored from SingleAppConfig and given its
 * fonts through TypefaceUtils. XML attributes decide between a single title and a stacked pair
 * above and below, and whether the back button shows. Clicks on back, home and message center are
 * handled here and forwarded to MainActivity, so the view's context must be a MainActivity, as it
 * is cast when the view is built.
 */
package com.seltetor.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.multi.MultiHomeFragment;
import com.seltetor.fragments.welcome.HomeFragment;
import com.seltetor.models.MenuItem;
import com.seltetor.utils.TypefaceUtils;
import com.seltetor.utils.Utils;

public class TitleBar extends RelativeLayout implements View.OnClickListener {

	private TextView title;
    private TextView titleAbove;
    private TextView titleBelow;
	private TextView back;
	private TextView home;
	private TextView menu;
	private TextView messageCenter;
    private TextView messageCenterDot;
	private ImageButton centerIcon;

	/**
	 * Last value passed to setShowBack; it mirrors the back button's visibility.
	 */
	private boolean showBack;
	/**
	 * Only setDoubleTitle changes this; the XML double-title path in readStyleParameters does not
	 * set it.
	 */
	private boolean doubleTitle;
	private RelativeLayout titleBarContainer;
	private MainActivity activity;

	private SingleAppConfig singleAppConfig;

	public TitleBar(final Context context, AttributeSet attrs) {
		super(context, attrs);

		// initView must run first because readStyleParameters writes text into the views it looks
		// up.
		initView(context);
		readStyleParameters(context, attrs);
	}

	private void initView(Context context) {
		singleAppConfig = SingleAppConfig.getInstance();

		// Inflate the layout.
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.widget_title_bar, this, true);

		title = (TextView) view.findViewById(R.id.title);
        titleAbove = (TextView) view.findViewById(R.id.title_above);
        titleBelow = (TextView) view.findViewById(R.id.title_below);
		titleBarContainer = (RelativeLayout) view.findViewById(R.id.widget_title_bar_container);
		centerIcon = (ImageButton) view.findViewById(R.id.toolbar_center_icon);

        menu = (TextView) view.findViewById(R.id.menu_button);
        // Must follow the lookup of menu, since it reads that view's background.
        createSideMenuIcon(SingleAppConfig.getInstance().colorForKey("side_menu_icon"));

		back = (TextView) view.findViewById(R.id.back_button);
		home = (TextView) view.findViewById(R.id.title_home_button);
		menu.setOnClickListener(this);
		back.setOnClickListener(this);
		home.setOnClickListener(this);

		titleBarContainer.setBackgroundColor(singleAppConfig.colorForKey("title_bar_background"));

        titleAbove.setTextColor(singleAppConfig.colorForKey("title_bar_text"));
		title.setTextColor(singleAppConfig.colorForKey("title_bar_text"));
        titleBelow.setTextColor(singleAppConfig.colorForKey("title_bar_subtitle_text"));
		back.setTextColor(singleAppConfig.colorForKey("title_bar_icons"));
		home.setTextColor(singleAppConfig.colorForKey("title_bar_icons"));

		TypefaceUtils.setTypeface(context, title, "fonts/Figtree-SemiBold.ttf");
        TypefaceUtils.setTypeface(context, titleBelow, "fonts/Figtree-Bold.ttf");
        TypefaceUtils.setTypeface(context, titleAbove, "fonts/Figtree-Regular.ttf");
		TypefaceUtils.setTypeface(context, back, "fonts/Streamline.ttf");
        back.setIncludeFontPadding(false);
		// Throws ClassCastException if the view is inflated with any context other than
		// MainActivity.
		activity = (MainActivity) context;

		messageCenter = (TextView) view.findViewById(R.id.title_message_center_button);
		messageCenter.setOnClickListener(this);
		messageCenter.setTextColor(singleAppConfig.colorForKey("title_bar_icons"));
        messageCenterDot = (TextView) view.findViewById(R.id.title_message_center_dot);
	}

	private void readStyleParameters(Context context, AttributeSet attrs) {
        TypedArray customAttrs = context.obtainStyledAttributes(attrs, R.styleable.TitleBar);
        try {
            // Index 0 is read as the double-title flag, 2 and 3 as the above and below texts, 4 as
            // the single title, and 1 as show-back.
            if (customAttrs.getBoolean(0, false)) {
                String aboveTitle = customAttrs.getString(2);
                String belowTitle = customAttrs.getString(3);
                titleAbove.setText(aboveTitle);
                titleBelow.setText(belowTitle);
                // Hides the single title but leaves the above and below views at their layout
                // visibility, and doubleTitle stays false.
                title.setVisibility(GONE);
            } else {
                String t = customAttrs.getString(4);
                title.setText(t);
            }
        	showBack = customAttrs.getBoolean(1, false);
            setShowBack(showBack);
        } finally {
        	// Runs on every path so the TypedArray is returned even if reading an attribute
        	// throws.
        	customAttrs.recycle();
        }
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
            case R.id.back_button :
            	// Hides the keyboard before popping so it does not stay open over the previous
            	// screen.
            	Utils.hideSoftInput((MainActivity) getContext());
                ((MainActivity) getContext()).popBackStack();
            	break;
            case R.id.title_home_button:
            	// Compares case-insensitively, so "True" and "TRUE" both pick the multi-property
            	// home.
            	if (Utils.getProperties().getProperty("IsMultiPropertyMobileApp").toLowerCase().equals("true")) {
            		((MainActivity) getContext()).startFragment(new MultiHomeFragment(), "Multi Home", null, null, "multi");
            	} else {
            		((MainActivity) getContext()).startFragment(new HomeFragment(), "Home", null, null, "START");
            	}
            	break;
            case R.id.title_message_center_button:
                // Builds a throwaway item whose only content is the link target, then navigates
                // through the static activity instance rather than this view's context.
                MenuItem homeMenuItem = new MenuItem();
                homeMenuItem.setLinkTarget("/message-center");
                MainActivity.mainActivityInstance.navigate(homeMenuItem);
                break;
        }
	}

    /**
     * Requires the menu background to be a LayerDrawable with four GradientDrawable layers under
     * these ids; each is given a 9-pixel stroke in the given color.
     */
    public void createSideMenuIcon(int color) {
        LayerDrawable layers = (LayerDrawable) menu.getBackground();
        GradientDrawable shape = (GradientDrawable) layers.findDrawableByLayerId(R.id.hamburger_shape_1);
        shape.setStroke(9, color);
        shape = (GradientDrawable) layers.findDrawableByLayerId(R.id.hamburger_shape_2);
        shape.setStroke(9, color);
        shape = (GradientDrawable) layers.findDrawableByLayerId(R.id.hamburger_shape_3);
        shape.setStroke(9, color);
        shape = (GradientDrawable) layers.findDrawableByLayerId(R.id.hamburger_shape_4);
        shape.setStroke(9, color);
    }

	public void setTitle(String title) {
		this.title.setText(title);
	}

    public void setTitleAbove(String title) {
        this.titleAbove.setText(title);
    }

    public void setTitleBelow(String title) {
        this.titleBelow.setText(title);
    }

    public String getTitleBelow() {
        return this.titleBelow.getText().toString();
    }

	public boolean isShowBack() {
		return showBack;
	}

	public void setShowBack(boolean showBack) {
		this.showBack = showBack;
		// INVISIBLE rather than GONE keeps the button's space, so the title does not move when
		// back is toggled.
		back.setVisibility(showBack ? View.VISIBLE : View.INVISIBLE);
	}

	public boolean isDoubleTitle() {
		return doubleTitle;
	}

	/**
	 * Shows either the single title or the above and below pair, never both.
	 */
	public void setDoubleTitle(boolean doubleTitle) {
		this.doubleTitle = doubleTitle;
		title.setVisibility(doubleTitle ? View.GONE : View.VISIBLE);
        titleAbove.setVisibility(doubleTitle ? View.VISIBLE : View.GONE);
        titleBelow.setVisibility(doubleTitle ? View.VISIBLE : View.GONE);
	}

	public RelativeLayout getTitleBarContainer() {
		return titleBarContainer;
	}

	public TextView getHome() {
		return home;
	}

	public TextView getMenu() {
		return menu;
	}
}
