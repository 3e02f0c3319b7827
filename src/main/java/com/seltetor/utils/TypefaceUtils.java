package com.seltetor.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Sets fonts from the assets folder, loading each font file once.
 */
public class TypefaceUtils {

    private static final Map<String, Typeface> typefaces = new HashMap<>();

    public static void setTypeface(Context context, TextView textView, String assetPath) {
        if (context == null || textView == null || assetPath == null) {
            return;
        }
        Typeface typeface;
        synchronized (typefaces) {
            typeface = typefaces.get(assetPath);
            if (typeface == null) {
                try {
                    typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
                } catch (RuntimeException e) {
                    return;
                }
                typefaces.put(assetPath, typeface);
            }
        }
        textView.setTypeface(typeface);
    }
}
