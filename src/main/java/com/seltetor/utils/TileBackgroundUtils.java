package com.seltetor.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.seltetor.models.MenuItem;
import com.seltetor.widgets.RectButton;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a tile's image (the first url) and sets it, centre-cropped to the tile's shape, as the tile's background.
 */
public class TileBackgroundUtils extends AsyncTask<String, Void, Bitmap> {

    private static final int OVERLAY_ALPHA = 0x66;

    private final RectButton button;
    private final MenuItem item;
    private final boolean overlayBackgroundColor;
    private final int cornerRadiusDp;
    private final boolean roundedButton;
    private final boolean isFullWidth;

    /**
     * @param overlayBackgroundColor lay the item's background colour over the image while the item displays its label
     */
    public TileBackgroundUtils(RectButton button, MenuItem item, boolean overlayBackgroundColor) {
        this(button, item, overlayBackgroundColor, 0, false, true);
    }

    /**
     * @param cornerRadiusDp corner radius of the image, 0 for square corners
     * @param roundedButton  show the image as a circle
     * @param isFullWidth    the tile spans the screen width (used before the tile is laid out)
     */
    public TileBackgroundUtils(RectButton button, MenuItem item, boolean overlayBackgroundColor, int cornerRadiusDp,
                               boolean roundedButton, boolean isFullWidth) {
        this.button = button;
        this.item = item;
        this.overlayBackgroundColor = overlayBackgroundColor;
        this.cornerRadiusDp = cornerRadiusDp;
        this.roundedButton = roundedButton;
        this.isFullWidth = isFullWidth;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        if (urls == null || urls.length == 0 || StringUtils.isEmpty(urls[0])) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        int width = button.getWidth() > 0 ? button.getWidth() : (isFullWidth ? GlobalUtils.screenWidth : GlobalUtils.screenWidth / 2);
        int height = button.getHeight() > 0 ? button.getHeight()
                : (button.getLayoutParams() != null && button.getLayoutParams().height > 0 ? button.getLayoutParams().height : width);
        Bitmap cropped = centerCrop(bitmap, width, height);

        RoundedBitmapDrawable image = RoundedBitmapDrawableFactory.create(button.getResources(), cropped);
        if (roundedButton) {
            image.setCircular(true);
        } else if (cornerRadiusDp > 0) {
            image.setCornerRadius(Utils.dpToPixels(button.getContext(), cornerRadiusDp));
        }

        Drawable background = image;
        if (overlayBackgroundColor && item.getDisplayTileLabel() && item.getBackgroundColor() != null) {
            try {
                int color = Color.parseColor(item.getBackgroundColor());
                ColorDrawable overlay = new ColorDrawable(Color.argb(OVERLAY_ALPHA, Color.red(color), Color.green(color), Color.blue(color)));
                background = new LayerDrawable(new Drawable[]{image, overlay});
            } catch (IllegalArgumentException ignored) {
            }
        }
        button.setBackground(background);
    }

    private static Bitmap centerCrop(Bitmap bitmap, int width, int height) {
        if (width <= 0 || height <= 0) {
            return bitmap;
        }
        float targetRatio = (float) width / height;
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        if ((float) bitmapWidth / bitmapHeight > targetRatio) {
            int cropWidth = Math.max(1, Math.round(bitmapHeight * targetRatio));
            return Bitmap.createBitmap(bitmap, (bitmapWidth - cropWidth) / 2, 0, cropWidth, bitmapHeight);
        } else {
            int cropHeight = Math.max(1, Math.round(bitmapWidth / targetRatio));
            return Bitmap.createBitmap(bitmap, 0, (bitmapHeight - cropHeight) / 2, bitmapWidth, cropHeight);
        }
    }
}
