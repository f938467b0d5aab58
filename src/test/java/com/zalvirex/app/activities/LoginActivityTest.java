/*
 * Drives the login screen through its email and password fields and the welcome button. On success
 * the activity finishes with RESULT_OK and ZalvirexPreferenceUtils holds the user's id and
 * nickname. On bad input or a server refusal a message dialog appears and nothing is stored.
 * awaitMessage and type are static so RegisterActivityTest can reuse them on activities it builds
 * itself.
 */
package com.zalvirex.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.EditText;

import com.zalvirex.app.AppTestBase;
import com.zalvirex.app.R;
import com.zalvirex.app.preferenceutils.ZalvirexPreferenceUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class LoginActivityTest extends AppTestBase {

    private LoginActivity login(String email, String password) {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(a, email, password);
        return a;
    }

    /**
     * Each call replaces both fields before clicking, so one activity can be submitted again with
     * new input.
     */
    static void type(LoginActivity a, String email, String password) {
        ((EditText) a.findViewById(R.id.email_edit_text)).setText(email);
        ((EditText) a.findViewById(R.id.password_edit_text)).setText(password);
        a.findViewById(R.id.welcome_button).performClick();
    }

    /** The latest message dialog once no progress dialog is the latest one. */
    public static String awaitMessage() {
        // ProgressDialog extends AlertDialog, so it is excluded here; otherwise the spinner shown
        // during a request would be returned as the message.
        waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && !(d instanceof ProgressDialog) && d.isShowing();
        });
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void loginSavesUserAndReturnsOk() {
        LoginActivity a = login("alice@example.com", "secret1");
        // Success is judged only after the activity finishes, since the preferences are checked
        // next.
        waitFor(a::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(ZalvirexPreferenceUtils.isLogin(a));
        assertEquals("1", ZalvirexPreferenceUtils.getUserId(a));
        assertEquals("Alice", ZalvirexPreferenceUtils.getUserNickname(a));
    }

    @Test
    public void wrongPasswordShowsServerMessage() {
        LoginActivity a = login("alice@example.com", "secret9");

        // The message comes from the server response, not from a string resource.
        assertEquals("Wrong password", awaitMessage());
        assertFalse(a.isFinishing());
        assertFalse(ZalvirexPreferenceUtils.isLogin(a));
    }

    @Test
    public void badInputShowsMessageAndSendsNothing() {
        LoginActivity a = login("", "secret1");
        assertEquals(a.getString(R.string.pleaseEnterEmail), awaitMessage());
        // A single space must be reported as a missing password, not as a too-short one.
        type(a, "alice@example.com", " ");
        assertEquals(a.getString(R.string.pleaseEnterPasswd), awaitMessage());
        type(a, "alice.example.com", "secret1");
        assertEquals(a.getString(R.string.pleaseEnterValidEmail), awaitMessage());
        // Five characters are rejected as too short.
        type(a, "alice@example.com", "secr1");
        assertEquals(a.getString(R.string.passwdMinLenght), awaitMessage());

        assertFalse(a.isFinishing());
        assertFalse(ZalvirexPreferenceUtils.isLogin(a));
        // With no login saved, the stored user id reads as an empty string.
        assertEquals("", ZalvirexPreferenceUtils.getUserId(a));
    }
}
