package com.zalvirex.app.utils;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Custom font helper which holds typefaces loaded from assets.
 */
public class FontUtil {

    /*
     * Singleton instance
     */
    private static volatile FontUtil instance;

    private Typeface typeface = null;
    private Typeface typefaceBold = null;

    /**
     * Double-checked locking. The volatile field lets other threads see the instance only once it
     * is fully constructed.
     */
    public static FontUtil getInstance() {
        if (instance == null) {
            synchronized (FontUtil.class) {
                if (instance == null) {
                    instance = new FontUtil();
                }
            }
        }

        return instance;
    }

    /**
     * Initializes typeface objects from font assets.
     * Make sure to call <code>init()</code>
     * before using the typefaces.
     *
     * @param context context used to load font assets.
     */
    public void init(Context context) {
        // Each call reloads both typefaces. The getters return null until this has run once.
        typeface = Typeface.createFromAsset(context.getAssets(),
                "Roboto-Light.ttf");

        typefaceBold = Typeface.createFromAsset(context.getAssets(),
                "Roboto-Regular.ttf");
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public Typeface getTypefaceBold() {
        return typefaceBold;
    }

}
