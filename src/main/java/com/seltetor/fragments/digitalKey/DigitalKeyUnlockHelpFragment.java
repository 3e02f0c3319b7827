package com.seltetor.fragments.digitalKey;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.BaseFragment;
import com.seltetor.fragments.MainActivity;
import com.seltetor.models.DigitalKeys.DigitalKeyConfig;
import com.seltetor.utils.ImageUtils;
import com.seltetor.utils.TypefaceUtils;
import com.seltetor.utils.Utils;

/**
 * How to open a door with the digital key: the opening instructions and the help animation of the digital key config.
 * Shown before the key screen unless the guest chose to skip it ("DIGITAL_KEY_SKIP_INSTRUCTIONS");
 * opened from the key screen (argument HIDE_SKIP_DIGITAL_KEY_INSTRUCTIONS) it only goes back.
 */
public class DigitalKeyUnlockHelpFragment extends BaseFragment {

    public static final String Tag = "Key Help";
    public static final String HIDE_SKIP_DIGITAL_KEY_INSTRUCTIONS = "HIDE_SKIP_DIGITAL_KEY_INSTRUCTIONS";
    public static final String DIGITAL_KEY_SKIP_INSTRUCTIONS = "DIGITAL_KEY_SKIP_INSTRUCTIONS";

    private MainActivity mActivity;

    @Override
    public String getScreenName() {
        return Tag;
    }

    public static DigitalKeyUnlockHelpFragment newInstance() {
        DigitalKeyUnlockHelpFragment fragment = new DigitalKeyUnlockHelpFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (MainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Utils.applyScreenSettings(mActivity, mActivity.getMainLayout(), "DigitalKeyUnlockHelpFragment");
        SingleAppConfig appConfig = SingleAppConfig.getInstance();
        DigitalKeyConfig config = appConfig.getDigitalKeyConfig();
        boolean hideSkip = getArguments() != null && getArguments().getBoolean(HIDE_SKIP_DIGITAL_KEY_INSTRUCTIONS, false);
        int padding = Utils.dpToPixels(mActivity, 16);

        ScrollView scrollView = new ScrollView(mActivity);
        LinearLayout content = new LinearLayout(mActivity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, padding);
        scrollView.addView(content);

        TextView heading = new TextView(mActivity);
        heading.setText("How to unlock your door");
        heading.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
        heading.setGravity(Gravity.CENTER_HORIZONTAL);
        heading.setTextColor(appConfig.colorForKey("body_heading"));
        TypefaceUtils.setTypeface(mActivity, heading, "fonts/Figtree-SemiBold.ttf");
        content.addView(heading);

        TextView instructions = new TextView(mActivity);
        instructions.setPadding(0, padding, 0, padding);
        instructions.setTextColor(appConfig.colorForKey("body_content"));
        TypefaceUtils.setTypeface(mActivity, instructions, "fonts/Figtree-Regular.ttf");
        if (config != null && config.getDigitalKeyOpeningInstructionsText() != null) {
            instructions.setText(Html.fromHtml(config.getDigitalKeyOpeningInstructionsText()));
        }
        content.addView(instructions);

        if (config != null && config.getDigitalKeyHelpImageUrl() != null && !config.getDigitalKeyHelpImageUrl().isEmpty()) {
            ImageView helpImage = new ImageView(mActivity);
            helpImage.setAdjustViewBounds(true);
            content.addView(helpImage, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            ImageUtils.LoadGifFromUrl(mActivity, helpImage, config.getDigitalKeyHelpImageUrl());
        }

        final CheckBox skipInstructions = new CheckBox(mActivity);
        skipInstructions.setTextColor(appConfig.colorForKey("body_content"));
        skipInstructions.setButtonTintList(ColorStateList.valueOf(appConfig.colorForKey("body_content")));
        skipInstructions.setText(config != null && config.getDigitalKeySkipInstructionsMessage() != null
                ? config.getDigitalKeySkipInstructionsMessage() : "Don't show these instructions again");
        skipInstructions.setChecked(Utils.getSharePersistentBoolean(mActivity, DIGITAL_KEY_SKIP_INSTRUCTIONS));
        skipInstructions.setVisibility(hideSkip ? View.GONE : View.VISIBLE);
        content.addView(skipInstructions);

        Button continueButton = new Button(mActivity);
        continueButton.setText(hideSkip ? "Back" : "Continue");
        continueButton.setTextColor(appConfig.colorForKey("common_button_text"));
        continueButton.setBackgroundColor(appConfig.colorForKey("common_button_background"));
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonParams.topMargin = padding;
        content.addView(continueButton, buttonParams);
        continueButton.setOnClickListener(v -> {
            if (hideSkip) {
                mActivity.popBackStack();
            } else {
                Utils.saveSharePersistentBoolean(mActivity, DIGITAL_KEY_SKIP_INSTRUCTIONS, skipInstructions.isChecked());
                mActivity.startFragment(DigitalKeySuccessFragment.newInstance(true), "Success", null, null, null);
            }
        });
        return scrollView;
    }
}
