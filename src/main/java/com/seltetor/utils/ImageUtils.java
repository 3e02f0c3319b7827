package com.seltetor.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.seltetor.models.BackgroundImageOptions;

/**
 * Loads images from urls: still images through universal-image-loader, animated gifs through Glide.
 */
public class ImageUtils {

    public static void LoadImageFromUrl(Context context, ImageView imageView, String url) {
        if (imageView == null || StringUtils.isEmpty(url)) {
            return;
        }
        ImageLoader.getInstance().displayImage(url, imageView);
    }

    public static void LoadGifFromUrl(Activity activity, ImageView imageView, String url) {
        if (imageView == null || StringUtils.isEmpty(url)) {
            return;
        }
        Glide.with(activity).asGif().load(url).into(imageView);
    }

    /**
     * Fetches the gif into Glide's cache so that a later LoadGifFromUrl shows it at once.
     */
    public static void PreloadGifFromUrl(Activity activity, String url) {
        if (StringUtils.isEmpty(url)) {
            return;
        }
        Glide.with(activity).asGif().load(url).preload();
    }

    /**
     * Shows the image as the view's background (an ImageView shows it as its image) with the options' opacity (0..1).
     */
    public static void LoadBackgroundImageFromUrl(Activity activity, View view, BackgroundImageOptions options) {
        if (view == null || options == null || StringUtils.isEmpty(options.getBackgroundImageUrl())) {
            return;
        }
        final int alpha = (int) Math.round(Math.max(0, Math.min(1, options.getBackgroundImageOpacity())) * 255);
        ImageLoader.getInstance().loadImage(options.getBackgroundImageUrl(), new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View loadedView, Bitmap bitmap) {
                if (bitmap == null) {
                    return;
                }
                if (view instanceof ImageView) {
                    ((ImageView) view).setImageBitmap(bitmap);
                    ((ImageView) view).setImageAlpha(alpha);
                } else {
                    BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), bitmap);
                    drawable.setAlpha(alpha);
                    view.setBackground(drawable);
                }
            }
        });
    }
}
