// Stand-in for the Facebook SDK 3.x Session: login is a plain in-app dialog where the user types
// an e-mail (there is no Facebook login page on this host); the e-mail then answers /me.
package com.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.InputType;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

public class Session {

    private static Session activeSession;

    private SessionState state = SessionState.CREATED;
    private final List<String> permissions = new ArrayList<>();
    private StatusCallback callback;
    // The e-mail typed at sign-in; Request's /me answers it.
    String email;

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state == SessionState.OPENED;
    }

    public List<String> getPermissions() {
        return permissions;
    }

    // Shows the sign-in dialog: "Sign in" opens the session, "Cancel" (or back) fails the login.
    public void openForRead(final OpenRequest request) {
        callback = request.callback;
        final EditText emailText = new EditText(request.activity);
        emailText.setHint("E-mail");
        emailText.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        new AlertDialog.Builder(request.activity)
                .setTitle("Log in to Facebook")
                .setView(emailText)
                .setPositiveButton("Sign in", (dialog, which) -> {
                    email = emailText.getText().toString().trim();
                    permissions.addAll(request.permissions);
                    changeState(SessionState.OPENED, null);
                })
                .setNegativeButton("Cancel", (dialog, which) -> failLogin())
                .setOnCancelListener(dialog -> failLogin())
                .show();
    }

    public void requestNewReadPermissions(NewPermissionsRequest request) {
        for (String permission : request.permissions) {
            if (!permissions.contains(permission)) {
                permissions.add(permission);
            }
        }
        changeState(state, null);
    }

    // Login here never leaves the activity, so no result is pending.
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    private void failLogin() {
        changeState(SessionState.CLOSED_LOGIN_FAILED, new FacebookOperationCanceledException());
    }

    private void changeState(SessionState newState, Exception exception) {
        state = newState;
        if (callback != null) {
            callback.call(this, newState, exception);
        }
    }

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class Builder {
        public Builder(Context context) {
        }

        // No token cache here: a new session is always CREATED.
        public Session build() {
            return new Session();
        }
    }

    public static class OpenRequest {
        final Activity activity;
        List<String> permissions = new ArrayList<>();
        StatusCallback callback;

        public OpenRequest(Activity activity) {
            this.activity = activity;
        }

        public OpenRequest setPermissions(List<String> permissions) {
            this.permissions = permissions;
            return this;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    public static class NewPermissionsRequest {
        final List<String> permissions;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.permissions = permissions;
        }
    }
}
