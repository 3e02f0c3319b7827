/*
 * Gives an EditText one of the bundled Figtree fonts, chosen by an integer attribute at inflation.
 * It reads that attribute from the GDTextView styleable, so layouts use the same values as
 * GDTextView. The matching font is then loaded through TypefaceUtils. Unlike the button and text
 * view there is no icon-font case, so 6 or any other unknown value keeps the platform font.
 */
package com.seltetor.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.EditText;

import com.seltetor.R;
import com.seltetor.utils.TypefaceUtils;

public class GDEditText extends EditText {

    public static final int DEFAULT_FONT_BOLD = 0;
    public static final int DEFAULT_FONT_SBOLD = 1;
    public static final int DEFAULT_FONT_REGULAR = 2;
    public static final int DEFAULT_FONT_LIGHT = 3;
    public static final int DEFAULT_FONT_CONDENSED_SBOLD = 4;
    public static final int DEFAULT_FONT_CONDENSED_REGULAR = 5;

    /**
     * Only the XML-inflation constructor is provided, so code creating this view must supply an
     * AttributeSet.
     */
    public GDEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        readStyleParameters(context, attrs);
    }

    private void readStyleParameters(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GDTextView);
        try {
            // With no attribute set, the default 2 selects Figtree-Regular.
            int typeface = a.getInt(0, DEFAULT_FONT_REGULAR);
            switch (typeface) {
                case DEFAULT_FONT_BOLD:
                    TypefaceUtils.setTypeface(this.getContext(),this, "fonts/Figtree-Bold.ttf");
                    break;
                case DEFAULT_FONT_SBOLD:
                    TypefaceUtils.setTypeface(this.getContext(),this, "fonts/Figtree-SemiBold.ttf");
                    break;
                case DEFAULT_FONT_REGULAR:
                    TypefaceUtils.setTypeface(this.getContext(),this, "fonts/Figtree-Regular.ttf");
                    break;
                case DEFAULT_FONT_LIGHT:
                    TypefaceUtils.setTypeface(this.getContext(),this, "fonts/Figtree-Light.ttf");
                    break;
                // Codes 4 and 5 reuse the SemiBold and Regular files, so they look the same as 1
                // and 2.
                case DEFAULT_FONT_CONDENSED_SBOLD:
                    TypefaceUtils.setTypeface(this.getContext(),this, "fonts/Figtree-SemiBold.ttf");
                    break;
                case DEFAULT_FONT_CONDENSED_REGULAR:
                    TypefaceUtils.setTypeface(this.getContext(),this, "fonts/Figtree-Regular.ttf");
                    break;
                default:
                    break;
            }
        } finally {
            // Recycled in finally so the TypedArray is released even when applying the font
            // throws.
            a.recycle();
        }
    }
}
