// Stand-in for the Facebook SDK 3.x UiLifecycleHelper: forwards activity results to the active
// session; the lifecycle calls have nothing to do here.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {

    private final Activity activity;

    /**
     * This stub ignores the callback, while the SDK's helper adds it to the active session.
     */
    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.activity = activity;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Session session = Session.getActiveSession();
        if (session != null) {
            session.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data,
                                 FacebookDialog.Callback dialogCallback) {
        onActivityResult(requestCode, resultCode, data);
    }

    public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall) {
    }
}
