package com.zalvirex.app.utils;

import android.graphics.Typeface;
import android.text.style.TypefaceSpan;

/**
 * Span that draws its text with the given typeface (e.g. one of FontUtil's).
 */
public class CustomTypefaceSpan extends TypefaceSpan {

    public CustomTypefaceSpan(Typeface typeface) {
        super(typeface);
    }
}
