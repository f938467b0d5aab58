/*
 * Tests creating a public group while logged out, where the sign-in goes through the Facebook
 * dialog. The helper clears the active Facebook session and fills in the form. It presses Create,
 * picks Facebook in the login dialog, types an e-mail into the following alert and confirms. In
 * the first run the server does not know the e-mail, so a RegisterDetailActivity is started for
 * result and its result is fed back by hand. In the second run, after a logout, the same e-mail
 * logs in directly. Both runs end in the same check of preferences, activity result and server
 * group list.
 */
package com.zalvirex.app.fragments;

import static com.zalvirex.app.activities.LoginActivityTest.awaitMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.facebook.Session;
import com.google.android.gms.maps.model.LatLng;
import com.zalvirex.app.AppTestBase;
import com.zalvirex.app.R;
import com.zalvirex.app.activities.CreateNewGroupActivity;
import com.zalvirex.app.activities.RegisterActivityTest;
import com.zalvirex.app.activities.RegisterDetailActivity;
import com.zalvirex.app.communication.ServerDAO;
import com.zalvirex.app.models.MainGroupListBean;
import com.zalvirex.app.parsing.ZalvirexParsing;
import com.zalvirex.app.preferenceutils.ZalvirexPreferenceUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class FacebookSignInTest extends AppTestBase {

    /** Logged out, asks to create a public group and signs in through the Facebook stand-in as Erin. */
    private CreateNewGroupActivity createGroupSigningInWithFacebook(String groupName) {
        // With no active session, signing in has to go through the dialogs below.
        Session.setActiveSession(null);
        Intent start = new Intent(app(), CreateNewGroupActivity.class)
                .putExtra(CreateNewGroupActivity.GROUP_COORDINATES_PARAM, new LatLng(52.52, 13.405));
        CreateNewGroupActivity a = Robolectric.buildActivity(CreateNewGroupActivity.class, start).setup().get();
        ((EditText) a.findViewById(R.id.nameEditText)).setText(groupName);
        ((CheckBox) a.findViewById(R.id.private_checkBox)).setChecked(false);
        a.findViewById(R.id.createGroupButton).performClick();
        // Being logged out, Create opens the login choice dialog, which is the latest dialog at
        // this point.
        ShadowDialog.getLatestDialog().findViewById(R.id.facebookButton).performClick();

        // The Facebook prompt is an AlertDialog whose content view is the e-mail EditText.
        AlertDialog facebook = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(facebook).getView()).setText("erin@example.com");
        facebook.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return a;
    }

    /** Erin (user 4, as the server registered her) is logged in and the server holds her new group. */
    private static void assertLoggedInAndGroupCreated(Activity a, String groupName) {
        waitFor(a::isFinishing);
        // User id "4" and nickname "erin" come from what the server registered for this e-mail, as
        // stored in preferences.
        assertEquals("4", ZalvirexPreferenceUtils.getUserId(a));
        assertEquals("erin", ZalvirexPreferenceUtils.getUserNickname(a));
        assertTrue(ZalvirexPreferenceUtils.isLogin(a));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        boolean created = false;
        // Asks the server for the list for user "4" at the creation place; |= keeps created true
        // once any name matches.
        for (MainGroupListBean g : ZalvirexParsing.getMainListDataWithLogin(a, 52.52, 13.405, "4")) {
            created |= g.getGroupName().equals(groupName);
        }
        assertTrue(created);
    }

    @Test
    public void newFacebookUserRegistersThenLogsInAgainThenGroupsAreCreated() throws Exception {
        CreateNewGroupActivity a = createGroupSigningInWithFacebook("Spree sunset");

        // Unknown to the server: the nickname screen opens, prefilled from the e-mail.
        waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult detail = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(RegisterDetailActivity.class.getName(), detail.intent.getComponent().getClassName());
        RegisterDetailActivity d = RegisterActivityTest.submitDetail(detail.intent, null, true);
        // Passes the detail screen's result to the create screen, as the system would on its
        // return.
        shadowOf(a).receiveResult(detail.intent, Activity.RESULT_OK, shadowOf(d).getResultIntent());

        assertEquals("Welcome erin, you are registered", awaitMessage());
        // Confirming the welcome dialog comes before the finish and group checks below.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertLoggedInAndGroupCreated(a, "Spree sunset");
        assertEquals("erin", ServerDAO.getUserNickName("4"));

        // Known to the server now: after a logout the same Facebook login signs her straight in.
        ZalvirexPreferenceUtils.logout(a);
        CreateNewGroupActivity again = createGroupSigningInWithFacebook("Spree sunrise");
        assertLoggedInAndGroupCreated(again, "Spree sunrise");
    }
}
