package com.zalvirex.app.utils;

/**
 * String helpers.
 */
public class StringHelper {

    /**
     * Cuts text longer than maxLength to maxLength characters, the last being an ellipsis.
     */
    public static String ellipsize(String text, int maxLength) {
        return text.substring(0, maxLength - 1) + "\u2026";
    }
}
