/*
 * Carousel of views in a ViewFlipper, with dot indicators, arrow buttons, swipe handling and
 * optional timed rotation. It has two modes. addFlipperView adds arbitrary views with one dot each
 * and shows the arrows. addFlipperViewWidgetLayout switches to widget mode, adds rounded remote
 * images, keeps their ImageCarouselItems and caps the dots at three. Swipes, arrow taps and the
 * rotation runnable all move the flipper and then update the dots through nextCurDot or
 * previousCurDot. In widget mode, a tap without a swipe opens the shown item's link.
 */
package com.seltetor.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.models.MenuItem;
import com.seltetor.models.Widgets.ImageCarouselItem;
import com.seltetor.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class FlipperView extends FrameLayout implements View.OnClickListener {

    private ViewFlipper flipper;
    private TextView previous, next;
    private LinearLayout indicator;
    /**
     * One dot per indicator slot; the disabled dot marks the current slide and all others stay
     * enabled.
     */
    private List<ImageView> dots = new ArrayList<>();
    private Handler handler;
    private Runnable runnable;
    private int currentIndex = 0;
    private FrameLayout flipperWrapper;
    /**
     * Set by the first addFlipperViewWidgetLayout call and never cleared. It selects three-dot
     * indicators and tap navigation.
     */
    private boolean isWidgetLayout = false;
    /**
     * Indexed like the flipper's children, so navigateToItem can map the shown child to its item.
     */
    private List<ImageCarouselItem> imageCarouselItems = new ArrayList<>();
    private Context context;

    public FlipperView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    /**
     * Overrides View.getHandler and returns the rotation handler, which is null until rotateItems
     * runs. Callers can pair it with getRunnable to remove the repeating callback.
     */
    @Override
    public Handler getHandler() {
        return handler;
    }

    public Runnable getRunnable() {
        return runnable;
    }

    public FrameLayout getFlipperWrapper() {
        return flipperWrapper;
    }

    private void initialize(Context context) {
        try {
            LayoutInflater inflater = LayoutInflater.from(context);
            View v = inflater.inflate(R.layout.widget_flipper_view, this, true);

            flipper = (ViewFlipper) v.findViewById(R.id.view_flipper);
            flipperWrapper = (FrameLayout) v.findViewById(R.id.view_flipper_wrapper);
            previous = (TextView) v.findViewById(R.id.previous_button);
            previous.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("accommodations_btn_left_bg"));
            previous.setTextColor(SingleAppConfig.getInstance().colorForKey("accommodations_btn_left_arrow"));
            previous.setVisibility(View.GONE);

            next = (TextView) v.findViewById(R.id.next_button);
            next.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("accommodations_btn_right_bg"));
            next.setTextColor(SingleAppConfig.getInstance().colorForKey("accommodations_btn_right_arrow"));
            next.setVisibility(View.GONE);

            indicator = (LinearLayout) v.findViewById(R.id.indicator);

            previous.setOnClickListener(this);
            next.setOnClickListener(this);

            // Tracks only the horizontal distance between touch down and touch up. Returning true
            // consumes every event, so the flipper's own click handling never sees them.
            flipper.setOnTouchListener(new OnTouchListener() {
                float sFirstMotionX = 0f;
                float sLastMotionX = 0f;

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    final float x = event.getX();
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            sFirstMotionX = 0f;
                            sLastMotionX = 0f;
                            sFirstMotionX = event.getX();

                            Log.d("onTouch", "down");
                            break;

                        case MotionEvent.ACTION_MOVE:
                            Log.d("onTouch", "move");
                            break;

                        case MotionEvent.ACTION_UP:
                            sLastMotionX = x;
                            // Distance is in pixels. A drag right of more than 100 shows the
                            // previous slide, a drag left of more than 100 shows the next, and
                            // anything in between counts as a tap. Example: down at x=300 and up
                            // at x=150 gives -150, so showNext runs.
                            int move = (int) (sLastMotionX - sFirstMotionX);
                            if (move > 100) {
                                if(flipper.getChildCount() > 0) {
                                    flipper.setInAnimation(AnimationUtils.loadAnimation(getContext(),
                                            R.anim.anim_push_right_in));
                                    flipper.setOutAnimation(AnimationUtils.loadAnimation(getContext(),
                                            R.anim.anim_push_right_out));
                                    flipper.showPrevious();
                                    previousCurDot();
                                }
                            } else if (move < -100) {
                                if(flipper.getChildCount() > 0) {
                                    flipper.setInAnimation(AnimationUtils.loadAnimation(getContext(),
                                            R.anim.anim_push_left_in));
                                    flipper.setOutAnimation(AnimationUtils.loadAnimation(getContext(),
                                            R.anim.anim_push_left_out));
                                    flipper.showNext();
                                    nextCurDot();
                                }
                            } else if (isWidgetLayout) {
                                navigateToItem();
                            }
                            Log.d("onTouch", "up");
                            break;
                    }
                    return true;
                }
            });

        } catch (Exception ex) {

        }
    }

    public void addFlipperView(View view) {
        setUpFlipperView(view);
        // Arrows appear only in this mode; widget layout views leave them hidden.
        previous.setVisibility(View.VISIBLE);
        next.setVisibility(View.VISIBLE);
    }

    public void addFlipperViewWidgetLayout(Context context, ImageCarouselItem imageCarouselItem) {

        isWidgetLayout = true;
        // Only the first context is kept; navigateToItem casts it to MainActivity.
        if(this.context == null) {
            this.context = context;
        }
        imageCarouselItems.add(imageCarouselItem);

        final int marginHorizontal = Utils.dpToPixels(context, 20);
        final int imageBackgroundRadius = Utils.dpToPixels(context, 15);

        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The image gets 20dp side margins and 15dp rounded corners; clipToOutline makes it follow
        // the rounded background outline.
        params.setMargins(marginHorizontal, 0, marginHorizontal, 0);

        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setCornerRadius(imageBackgroundRadius);

        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(params);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setClipToOutline(true);
        imageView.setBackground(gd);

        setUpFlipperView(imageView);

        // Images are cached on disk and replaced by a placeholder for empty or failed URIs. They
        // are decoded as RGB_565, which uses 2 bytes per pixel instead of the 4 of ARGB_8888.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .showImageForEmptyUri(R.drawable.image_not_available)
                .showImageOnFail(R.drawable.image_not_available)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        ImageLoader.getInstance().displayImage(imageCarouselItem.getImagePath(), imageView, options);

    }

    private void setUpFlipperView(View view) {
        // Every view joins the flipper, but in widget mode only the first three get a dot;
        // widgetLayoutDot then maps slides onto those three.
        flipper.addView(view);
        ImageView imageView = new ImageView(getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        imageView.setLayoutParams(layoutParams);
        imageView.setImageResource(R.drawable.s_dot);
        imageView.setPadding(5, 5, 5, 5);
        imageView.setClickable(true);
        imageView.setEnabled(true);
        if(!isWidgetLayout || (isWidgetLayout && dots.size() < 3)) {
            indicator.addView(imageView);
            dots.add(imageView);
            // Each added dot moves the marker back to the first dot.
            currentIndex = 0;
            dots.get(currentIndex).setEnabled(false);
        }
    }

    private void nextCurDot() {
        if(isWidgetLayout) {
            widgetLayoutDot();
        } else {
            dots.get(currentIndex).setEnabled(true);
            // The modulo wraps the index: with 3 dots, index 2 becomes 3 and then 0.
            currentIndex++;
            if (currentIndex < 0) {
                currentIndex += dots.size();
            } else {
                currentIndex = currentIndex % dots.size();
            }
            dots.get(currentIndex).setEnabled(false);
        }
    }

    private void previousCurDot() {
        if(isWidgetLayout) {
            widgetLayoutDot();
        } else {
            dots.get(currentIndex).setEnabled(true);
            // Adding dots.size() before the modulo keeps the result non-negative: with 3 dots,
            // index 0 gives (0 - 1 + 3) % 3 = 2.
            currentIndex = (currentIndex - 1 + dots.size()) % dots.size();
            dots.get(currentIndex).setEnabled(false);
        }
    }

    // The widget layout shows at most three dots: first, middle and last child.
    private void widgetLayoutDot() {
        for (ImageView i : dots) {
            i.setEnabled(true);
        }
        // The first child maps to dot 0 and any middle child to dot 1. The last child yields
        // childCount - 1, which the check below clamps to dot 2. With 5 children the last one
        // gives 4 and marks dot 2; with 2 children it gives 1 and marks dot 1.
        int position = 1;
        if(flipper.getDisplayedChild() > 0 && flipper.getDisplayedChild() < flipper.getChildCount() -1) {
            position = 1;
        } else if(flipper.getDisplayedChild() == 0) {
            position = 0;
        } else if(flipper.getDisplayedChild() == flipper.getChildCount() -1) {
            position = flipper.getChildCount() -1;
        } else {
            position = 2;
        }

        if(position < 3) {
            dots.get(position).setEnabled(false);
        } else {
            dots.get(2).setEnabled(false);
        }
    }

    @Override
    public void onClick(View v) {
        // Both arrows check for children first, so a tap before any view is added does nothing.
        switch (v.getId()) {
            case R.id.previous_button:
                if(flipper.getChildCount() > 0) {
                    flipper.setInAnimation(AnimationUtils.loadAnimation(getContext(),
                            R.anim.anim_push_right_in));
                    flipper.setOutAnimation(AnimationUtils.loadAnimation(getContext(),
                            R.anim.anim_push_right_out));
                    flipper.showNext();
                    nextCurDot();
                }
                break;
            case R.id.next_button:
                if(flipper.getChildCount() > 0) {
                    flipper.setInAnimation(AnimationUtils.loadAnimation(getContext(),
                            R.anim.anim_push_left_in));
                    flipper.setOutAnimation(AnimationUtils.loadAnimation(getContext(),
                            R.anim.anim_push_left_out));
                    flipper.showPrevious();
                    previousCurDot();
                }
                break;
        }
    }

    private void navigateToItem() {
        // Relies on imageCarouselItems lining up with the flipper's children; only items with a
        // non-empty link URL navigate.
        int position = flipper.getDisplayedChild();
        ImageCarouselItem item = imageCarouselItems.get(position);
        if(item.getImageLinkUrl() != null && item.getImageLinkUrl().length() > 0) {
            MenuItem mItem = new MenuItem();
            // System-browser links are never gated. Gated links open as custom content: paths
            // starting with "/custom" go through the link target and others through the custom
            // content URL. Ungated links always use the link target.
            mItem.setIsGated(item.isGated() && !item.isOpenInSystemBrowser());
            mItem.setDelayedTransition(false);
            mItem.setOpenInSystemBrowser(item.isOpenInSystemBrowser());

            //Open in webview
            mItem.setIsCustomContent(mItem.getIsGated());
            if(mItem.getIsGated()) {
                if(item.getImageLinkUrl().startsWith("/custom")) {
                    mItem.setLinkTarget(item.getImageLinkUrl());
                } else {
                    mItem.setCustomContentTargetUrl(item.getImageLinkUrl());
                }
            } else {
                mItem.setLinkTarget(item.getImageLinkUrl());
            }

            ((MainActivity) context).navigate(mItem);
        }
    }

    public void rotateItems(final int timeInMilis) {
        // The no-argument Handler binds to the calling thread's Looper, so this must be called on
        // a thread that has one, normally the UI thread.
        handler = new Handler();
        runnable = new Runnable() {

            @Override
            public void run() {
                flipper.setInAnimation(AnimationUtils.loadAnimation(getContext(),
                            R.anim.anim_push_left_in));
                flipper.setOutAnimation(AnimationUtils.loadAnimation(getContext(),
                            R.anim.anim_push_left_out));
                flipper.showNext();
                nextCurDot();

               // Reposts itself after every step, so rotation continues until the runnable is
               // removed, for example with getHandler().removeCallbacks(getRunnable()).
               handler.postDelayed(this, timeInMilis);
            }
        };

        handler.postDelayed(runnable, timeInMilis);
    }

}
