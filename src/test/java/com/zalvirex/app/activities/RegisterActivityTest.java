/*
 * Covers registration in two steps. The first screen takes an email and password and starts
 * RegisterDetailActivity; the detail screen takes a nickname and the terms checkbox and finishes
 * with a result. That result is handed back to the register activity by hand through
 * receiveResult. Tests then check the message shown, what ZalvirexPreferenceUtils stores, and that
 * the new account can log in through ServerDAO. A second path opens LoginActivity from the
 * register screen and feeds its result back the same way.
 */
package com.zalvirex.app.activities;

import static com.zalvirex.app.activities.LoginActivityTest.awaitMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.Signature;
import android.widget.CheckBox;
import android.widget.EditText;

import com.zalvirex.app.AppTestBase;
import com.zalvirex.app.R;
import com.zalvirex.app.communication.ServerDAO;
import com.zalvirex.app.models.requests.LoginRequest;
import com.zalvirex.app.preferenceutils.ZalvirexPreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class RegisterActivityTest extends AppTestBase {

    /**
     * Built again before each test by openRegister.
     */
    private RegisterActivity register;

    @Before
    public void openRegister() {
        // A device always signs the package; Robolectric gives it no signature.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName())
                .signatures = new Signature[] {new Signature("abcd")};
        register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
    }

    /**
     * Returns null when the input is rejected, because no activity is then started.
     */
    private Intent continueWith(String email, String password) {
        ((EditText) register.findViewById(R.id.emailEditText)).setText(email);
        ((EditText) register.findViewById(R.id.password_edit_text)).setText(password);
        register.findViewById(R.id.registerContinueButton).performClick();
        return shadowOf(register).getNextStartedActivity();
    }

    /** Fills the detail screen opened by the intent and submits it. */
    public static RegisterDetailActivity submitDetail(Intent intent, String nickname, boolean agree) {
        RegisterDetailActivity d = Robolectric.buildActivity(RegisterDetailActivity.class, intent).setup().get();
        // A null nickname leaves the field as the layout gives it.
        if (nickname != null) {
            ((EditText) d.findViewById(R.id.nickNameEditText)).setText(nickname);
        }
        ((CheckBox) d.findViewById(R.id.iAgreeCheckbox)).setChecked(agree);
        d.findViewById(R.id.submitButton).performClick();
        return d;
    }

    private void registerAs(String email, String password, String nickname) {
        Intent intent = continueWith(email, password);
        assertEquals(RegisterDetailActivity.class.getName(), intent.getComponent().getClassName());
        // Terms are always accepted here, so a failure can come only from the server or the
        // credentials.
        RegisterDetailActivity d = submitDetail(intent, nickname, true);
        assertTrue(d.isFinishing());
        // Robolectric does not deliver the detail screen's result on its own, so it is passed to
        // the register activity as a RESULT_OK answer to the same intent.
        shadowOf(register).receiveResult(intent, Activity.RESULT_OK, shadowOf(d).getResultIntent());
    }

    @Test
    public void registrationSavesUserAndLogsIn() throws Exception {
        registerAs("dave@example.com", "secret4", "Dave");

        assertEquals("Welcome Dave, you are registered", awaitMessage());
        // The welcome dialog is confirmed before waiting for the register screen to finish.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(register::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        assertTrue(ZalvirexPreferenceUtils.isLogin(register));
        assertEquals("4", ZalvirexPreferenceUtils.getUserId(register));
        assertEquals("Dave", ZalvirexPreferenceUtils.getUserNickname(register));
        // Logging in with the new email and password proves the account exists on the server; the
        // middle argument is left empty.
        assertTrue(ServerDAO.userLogin(new LoginRequest("dave@example.com", "", "secret4")).isSuccess());
    }

    @Test
    public void tapToLogInReturnsOkOnceLoggedIn() {
        // The register screen stays open while login runs; only the login's result closes it.
        register.findViewById(R.id.clickHereToLoginTextView).performClick();
        Intent toLogin = shadowOf(register).getNextStartedActivity();
        assertFalse(register.isFinishing());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        LoginActivityTest.type(login, "alice@example.com", "secret1");
        waitFor(login::isFinishing);

        // Passes on the login's own result code and intent, so the register screen reacts to the
        // real outcome.
        shadowOf(register).receiveResult(toLogin, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        assertTrue(register.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
    }

    @Test
    public void takenEmailShowsServerMessage() {
        // This email is already registered on the server, so the registration is refused.
        registerAs("bob@example.com", "secret5", "Bobby");

        // The refusal arrives as a toast rather than a dialog, so the toast is awaited.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("This e-mail is already registered", ShadowToast.getTextOfLatestToast());
        assertFalse(register.isFinishing());
        assertFalse(ZalvirexPreferenceUtils.isLogin(register));
    }

    @Test
    public void badInputShowsMessageAndOpensNoDetail() {
        // Each rejected input starts no activity and shows its own message; awaitMessage returns
        // the newest dialog, so each check follows its own attempt.
        assertNull(continueWith("", "secret4"));
        assertEquals("Please enter email id", awaitMessage());
        assertNull(continueWith("dave.example.com", "secret4"));
        assertEquals("Please enter valid email id", awaitMessage());
        // Three characters fall below the six-character minimum the message names.
        assertNull(continueWith("dave@example.com", "abc"));
        assertEquals("Password must be atleast of 6 characters", awaitMessage());
    }

    @Test
    public void detailNeedsNicknameAndTerms() {
        // The same intent is used to build two detail activities, one for each rejected submit.
        Intent intent = continueWith("dave@example.com", "secret4");

        // A nickname of a single space counts as none.
        RegisterDetailActivity d = submitDetail(intent, " ", true);
        assertEquals(d.getString(R.string.pleasePutYourNickname), awaitMessage());
        assertFalse(d.isFinishing());

        // With a valid nickname but the box unchecked, the terms check stops the submit.
        d = submitDetail(intent, "Dave", false);
        assertEquals(d.getString(R.string.selectTermsAndConditions), awaitMessage());
        assertFalse(d.isFinishing());
    }
}
