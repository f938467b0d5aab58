/*
 * Tests the join screen, and provides static helpers that the other map tests reuse.
 * startJoinScreen resets the shared static position and gives the location service an enabled GPS
 * provider with a fix. It then builds the activity and waits until the list has rows or the empty
 * text shows. pressJoin expands a private group's row, types the answer and presses Join.
 * answerAndJoin additionally waits until the progress dialog gives way to the server's answer. The
 * tests cover a right answer, a wrong answer, a join that waits for login across recreation, and
 * which groups the list shows when logged in and when logged out.
 */
package com.zalvirex.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.zalvirex.app.AppTestBase;
import com.zalvirex.app.R;
import com.zalvirex.app.activities.JoinOrCreateGroupActivity;
import com.zalvirex.app.activities.LoginActivity;
import com.zalvirex.app.models.MainGroupListBean;
import com.zalvirex.app.parsing.ZalvirexParsing;
import com.zalvirex.app.utils.ZalvirexUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.List;

// A tall screen, so both group rows fit under the map like on a phone.
@Config(qualifiers = "h1000dp")
public class JoinOrCreateGroupMapFragmentTest extends AppTestBase {

    /** Gives the device a GPS fix near Alexanderplatz, opens the join screen and waits for its list. */
    static JoinOrCreateGroupActivity openJoinScreen() {
        return startJoinScreen().get();
    }

    static ActivityController<JoinOrCreateGroupActivity> startJoinScreen() {
        // Static fields keep their values between tests in the same JVM, so the last test's
        // position is zeroed here.
        ZalvirexUtils.CURRENT_LATITUDE = 0;
        ZalvirexUtils.CURRENT_LONGITUDE = 0;
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.52);
        fix.setLongitude(13.405);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // setup() runs the lifecycle up to resumed; the controller is returned so callers can
        // recreate the activity.
        ActivityController<JoinOrCreateGroupActivity> c = Robolectric.buildActivity(JoinOrCreateGroupActivity.class).setup();
        JoinOrCreateGroupActivity a = c.get();
        // Either outcome counts as loaded: rows in the list, or the empty-state text when there is
        // nothing to show.
        waitFor(() -> {
            ListView list = a.findViewById(R.id.groupsListView);
            TextView empty = a.findViewById(R.id.createNewGroupEmptyTextView);
            return list != null && (list.getChildCount() > 0 || empty.getVisibility() == View.VISIBLE);
        });
        return c;
    }

    /**
     * Searches only the list's child views, which exist only for rows laid out on screen.
     */
    static View row(Activity a, String groupName) {
        ListView list = a.findViewById(R.id.groupsListView);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView name = row.findViewById(R.id.groupNameTextView);
            if (groupName.equals(name.getText().toString())) {
                return row;
            }
        }
        // fail throws AssertionError, so the return below is never reached.
        fail("no row " + groupName);
        return null;
    }

    /** A finger down and up on the view at x, y. */
    static void tap(View view, float x, float y) {
        // Both events share the same down time, with the up 50 ms later; idling afterwards runs
        // any work the tap posted.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int markerCount(GoogleMap map) throws Exception {
        // Counts the entries in the GoogleMap class's private markers list.
        Field f = GoogleMap.class.getDeclaredField("markers");
        f.setAccessible(true);
        return ((List<?>) f.get(map)).size();
    }

    /** Whether the server lists the group among the user's groups. */
    private boolean isMember(int userId, int groupId) {
        // Scans the list the server returns for this user at the fixed position and returns true
        // on the first matching group id.
        for (MainGroupListBean g : ZalvirexParsing.getMainListDataWithLogin(app(), 52.52, 13.405, String.valueOf(userId))) {
            if (g.getGroupId() == groupId) {
                return true;
            }
        }
        return false;
    }

    /** Expands the private group's row, types the answer, presses Join and waits for the answer. */
    private static AlertDialog answerAndJoin(Activity a, String groupName, String answer) {
        pressJoin(a, groupName, answer);
        // A ProgressDialog is the latest dialog while the request runs, so waiting for any other
        // kind yields the answer dialog.
        waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void pressJoin(Activity a, String groupName, String answer) {
        // Clicking the top part expands the row; the row is then looked up again after the looper
        // runs instead of reusing the earlier view.
        row(a, groupName).findViewById(R.id.topLayoutView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View row = row(a, groupName);
        assertEquals(View.VISIBLE, row.findViewById(R.id.expandWithQuestionLayout).getVisibility());
        TextView question = row.findViewById(R.id.questionLabelTextView);
        // endsWith allows for text in front of the question in the label.
        assertTrue(question.getText().toString().endsWith("Which river flows around the island?"));
        ((EditText) row.findViewById(R.id.answerInputEditText)).setText(answer);
        row.findViewById(R.id.joinButton).performClick();
    }

    @Test
    public void rightAnswerJoinsPrivateGroup() throws Exception {
        loginAs(3, "Carol", "carol@example.com");
        JoinOrCreateGroupActivity a = openJoinScreen();

        ListView list = a.findViewById(R.id.groupsListView);
        // The adapter count and the marker count are both 2: one row and one marker per group.
        assertEquals(2, list.getAdapter().getCount());
        JoinOrCreateGroupMapFragment f = (JoinOrCreateGroupMapFragment)
                a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertEquals(2, markerCount(f.getGoogleMap()));

        AlertDialog dialog = answerAndJoin(a, "Museum Island club", "Spree");
        assertEquals("You joined Museum Island club", shadowOf(dialog).getMessage().toString());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The joined group comes back as the serializable extra "GROUP_ITEM". The result is set
        // before the dialog is dismissed.
        MainGroupListBean joined = (MainGroupListBean) shadowOf(a).getResultIntent().getSerializableExtra("GROUP_ITEM");
        assertEquals(2, joined.getGroupId());
        assertTrue(isMember(3, 2));
        // The activity finishes only once the answer dialog is confirmed.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void joinAwaitingLoginGoesOnAfterTheScreenIsRecreated() {
        // No login here, so Join opens the login dialog instead of sending the answer.
        ActivityController<JoinOrCreateGroupActivity> c = startJoinScreen();
        pressJoin(c.get(), "Museum Island club", "Spree");
        ShadowDialog.getLatestDialog().findViewById(R.id.loginButton).performClick();
        Intent toLogin = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());

        // Rotated while logging in; with location off the recreated screen keeps its restored map.
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        c.recreate();
        // The login happens after recreation and before the result arrives, so the recreated
        // screen is logged in when it resumes the pending join.
        loginAs(3, "Carol", "carol@example.com");
        shadowOf(c.get()).receiveResult(toLogin, Activity.RESULT_OK, new Intent());
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals("You joined Museum Island club",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(isMember(3, 2));
    }

    @Test
    public void wrongAnswerShowsServerRefusalAndStays() {
        loginAs(3, "Carol", "carol@example.com");
        JoinOrCreateGroupActivity a = openJoinScreen();

        AlertDialog dialog = answerAndJoin(a, "Museum Island club", "Rhine");
        assertEquals("Wrong answer, you can't join Museum Island club", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.isFinishing());
        // RESULT_CANCELED means no result was set, so the refusal does not hand back a group.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertFalse(isMember(3, 2));
    }

    @Test
    public void listShowsUnjoinedGroupsWhenLoggedInAndAllNearbyOtherwise() {
        // Logged out: every active group near the user (GroupList), not the far one in Munich.
        JoinOrCreateGroupActivity out = openJoinScreen();
        // Exactly one screen view for this screen must be logged under the "Tracker" tag; a
        // duplicate hit fails the count.
        assertEquals("one screen view", 1, ShadowLog.getLogsForTag("Tracker").stream()
                .filter(hit -> hit.msg.endsWith("Join Or Create A Group Screen {type=appview}")).count());
        assertEquals(2, ((ListView) out.findViewById(R.id.groupsListView)).getAdapter().getCount());

        // Bob is in both nearby groups, so GroupsUnjoined leaves nothing to join.
        loginAs(2, "Bob", "bob@example.com");
        JoinOrCreateGroupActivity bob = openJoinScreen();
        // With nothing to join, the empty text shows and the list is hidden.
        assertEquals(View.VISIBLE, bob.findViewById(R.id.createNewGroupEmptyTextView).getVisibility());
        assertEquals(View.GONE, bob.findViewById(R.id.groupsListView).getVisibility());
    }
}
