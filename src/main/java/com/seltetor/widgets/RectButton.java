package com.seltetor.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.utils.TypefaceUtils;
import com.seltetor.utils.Utils;

/**
 * A tile: an icon (Streamline font) above a label on a coloured background, with an optional label
 * under the tile (rect_button_outside_label).
 */
public class RectButton extends LinearLayout {

    private TextView icon;
    private TextView text;
    private TextView outsideLabel;
    private final GradientDrawable background = new GradientDrawable();

    public RectButton(Context context) {
        super(context);
        initView(context);
    }

    public RectButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * @param size "Full" or "Half": the tile height in a home-screen column
     */
    public RectButton(Activity activity, String size) {
        super(activity);
        initView(activity);
        int height = getResources().getDimensionPixelSize(R.dimen.hotel_rect_height_large);
        if ("Half".equals(size)) {
            height = getResources().getDimensionPixelSize(R.dimen.hotel_rect_height);
        }
        setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height));
    }

    private void initView(Context context) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setClickable(true);
        setBackground(background);

        icon = new TextView(context);
        icon.setGravity(Gravity.CENTER);
        icon.setTextColor(Color.WHITE);
        icon.setIncludeFontPadding(false);
        icon.setVisibility(GONE);
        TypefaceUtils.setTypeface(context, icon, "fonts/Streamline.ttf");
        addView(icon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        text = new TextView(context);
        text.setId(R.id.rect_button_text);
        text.setGravity(Gravity.CENTER);
        text.setTextColor(Color.WHITE);
        text.setVisibility(GONE);
        addView(text, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        outsideLabel = new TextView(context);
        outsideLabel.setId(R.id.rect_button_outside_label);
        outsideLabel.setGravity(Gravity.CENTER);
        outsideLabel.setVisibility(GONE);
        addView(outsideLabel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * @return the layout that holds the icon and the label
     */
    public LinearLayout determineRootView() {
        return this;
    }

    public void setButtonText(String buttonText) {
        text.setText(buttonText);
        text.setVisibility(buttonText == null || buttonText.isEmpty() ? GONE : VISIBLE);
    }

    public void setButtonTextSize(int sizePx) {
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx);
    }

    public void setTextTypeface(String fontAssetPath) {
        TypefaceUtils.setTypeface(getContext(), text, fontAssetPath);
    }

    public void setTextGravity(int gravity) {
        text.setGravity(gravity);
        ((LayoutParams) text.getLayoutParams()).gravity = gravity;
        setGravity(gravity);
    }

    public void setLabelColor(String color) {
        text.setTextColor(Color.parseColor(color));
    }

    public void setIcon(Spanned iconText) {
        icon.setText(iconText);
        icon.setVisibility(iconText == null || iconText.length() == 0 ? GONE : VISIBLE);
    }

    public void setIconTextSize(int sizePx) {
        icon.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx);
    }

    public void setIconColor(String color) {
        icon.setTextColor(Color.parseColor(color));
    }

    public void setBgColor(int color) {
        background.setColor(color);
        setBackground(background);
    }

    /**
     * @param opacity 0 (transparent) to 1 (opaque)
     */
    public void setButtonOpacity(double opacity) {
        getBackground().setAlpha((int) Math.round(opacity * 255));
    }

    public void setRoundedBackground(int cornerRadiusDp) {
        background.setCornerRadius(Utils.dpToPixels(getContext(), cornerRadiusDp));
    }

    public void setCircularBackground() {
        background.setShape(GradientDrawable.OVAL);
    }

    public void setMargins(int left, int top, int right, int bottom) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) getLayoutParams();
        if (params == null) {
            params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }
        params.setMargins(left, top, right, bottom);
        setLayoutParams(params);
    }
}
