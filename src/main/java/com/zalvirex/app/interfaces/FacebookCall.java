/*
 * Declares one post-login trigger and a constant string identifier.
 */
package com.zalvirex.app.interfaces;

public interface FacebookCall {
    String CUSTOM_FB_PACKAGE = "com.facebook.customcreated.for.dbi";
    void startLoginProgressForPost();
}
