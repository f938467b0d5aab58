/*
 * Checks the main group list: which groups it shows for a logged-in user, for a logged-out user
 * (nearby groups) and for a user in no group. It also covers tapping a row, coming back from
 * join-or-create, logging out, and invite extras in the launch intent that lead through sign-in
 * and a private group's question to joining. Group names are taken from rows the adapter draws,
 * and membership is read back from the server through ZalvirexParsing at ZalvirexUtils' current
 * coordinates. The alert helpers answer the newest dialog and wait for the one that replaces it.
 */
package com.zalvirex.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvirex.app.AppTestBase;
import com.zalvirex.app.R;
import com.zalvirex.app.communication.ServerDAO;
import com.zalvirex.app.models.MainGroupListBean;
import com.zalvirex.app.models.requests.JoinGroupRequest;
import com.zalvirex.app.parsing.ZalvirexParsing;
import com.zalvirex.app.preferenceutils.ZalvirexPreferenceUtils;
import com.zalvirex.app.utils.ZalvirexUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public class ZalvirexMainActivityTest extends AppTestBase {

    private ZalvirexMainActivity open(Intent intent) {
        return Robolectric.buildActivity(ZalvirexMainActivity.class, intent).setup().get();
    }

    /** The group names the list shows, once loaded, through the rows the app draws. */
    private List<String> shownGroups(ZalvirexMainActivity main) {
        ListView list = (ListView) main.findViewById(R.id.groupsListView);
        // Waits for the adapter to be set, then draws every row with a null convertView so each
        // one is inflated fresh from the adapter's data.
        waitFor(() -> list.getAdapter() != null);
        ListAdapter adapter = list.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.groupNameTextView)).getText().toString());
        }
        return names;
    }

    /**
     * Lists the group ids the server reports for the given user at the current test coordinates,
     * independent of what the screen shows.
     */
    private List<Integer> serverGroupsOf(String userId) {
        List<Integer> ids = new ArrayList<>();
        for (MainGroupListBean group : ZalvirexParsing.getMainListDataWithLogin(app(),
                ZalvirexUtils.CURRENT_LATITUDE, ZalvirexUtils.CURRENT_LONGITUDE, userId)) {
            ids.add(group.getGroupId());
        }
        return ids;
    }

    /** Waits for an alert other than the one given and returns its message. */
    private static String nextAlertMessage(AlertDialog previous) {
        // Compares by identity, so any newer dialog ends the wait, even one with the same text.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != previous);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Types the answer into the newest alert's custom view, which must be an EditText, then
     * confirms it. It returns that dialog so the caller can wait for the next one.
     */
    private static AlertDialog answer(String text) {
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText(text);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return ask;
    }

    @Test
    public void myGroupsListedAndTapOpensGroup() {
        loginAs(2, "Bob", "bob@example.com");
        ZalvirexMainActivity main = open(new Intent());
        // User 2 sees three groups, in this order.
        assertEquals(List.of("Alexanderplatz photo walk", "Museum Island club", "Munich beer garden"), shownGroups(main));

        ListView list = (ListView) main.findViewById(R.id.groupsListView);
        // Row 1 is clicked with no view; the detail screen it starts must carry group 2, the
        // second row.
        list.performItemClick(null, 1, 1);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(GroupDetailActivity.class.getName(), next.getComponent().getClassName());
        MainGroupListBean group = (MainGroupListBean) next.getSerializableExtra(FullImageActivity.CURRENT_GROUP_PARAM);
        assertEquals(2, group.getGroupId());
    }

    @Test
    public void nearbyWhenLoggedOutEmptyTextWhenNone() {
        // No user is logged in: nearby groups are listed, the empty text stays hidden and there is
        // no logout button.
        ZalvirexMainActivity loggedOut = open(new Intent());
        assertEquals(List.of("Alexanderplatz photo walk", "Museum Island club"), shownGroups(loggedOut));
        assertEquals(View.GONE, loggedOut.findViewById(R.id.emptyGroupsTextView).getVisibility());
        assertEquals(View.GONE, loggedOut.findViewById(R.id.logoutButton).getVisibility());

        // User 3 belongs to no group, so the list is empty and the empty text shows.
        loginAs(3, "Carol", "carol@example.com");
        ZalvirexMainActivity carol = open(new Intent());
        assertEquals(List.of(), shownGroups(carol));
        assertEquals(View.VISIBLE, carol.findViewById(R.id.emptyGroupsTextView).getVisibility());
    }

    @Test
    public void joinOrCreateResultReloadsAndLogoutShowsNearby() throws Exception {
        loginAs(3, "Carol", "carol@example.com");
        ZalvirexMainActivity main = open(new Intent());
        assertEquals(List.of(), shownGroups(main));

        main.findViewById(R.id.joinOrCreateButton).performClick();
        // The join screen is started for a result, which is captured so it can be answered below.
        ShadowActivity.IntentForResult joinOrCreate = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(JoinOrCreateGroupActivity.class.getName(), joinOrCreate.intent.getComponent().getClassName());
        // Joins group 1 on the server directly before RESULT_OK is reported; the list must then
        // reload and show it.
        assertTrue(ServerDAO.joinGroup(new JoinGroupRequest("", "1", "3")).getResponse().isSuccess());
        shadowOf(main).receiveResult(joinOrCreate.intent, Activity.RESULT_OK, new Intent());
        assertEquals(List.of("Alexanderplatz photo walk"), shownGroups(main));

        // Logout clears the stored id to an empty string and switches the list back to nearby
        // groups.
        main.findViewById(R.id.logoutButton).performClick();
        assertFalse(ZalvirexPreferenceUtils.isLogin(main));
        assertEquals("", ZalvirexPreferenceUtils.getUserId(main));
        assertEquals(List.of("Alexanderplatz photo walk", "Museum Island club"), shownGroups(main));
        assertEquals(View.GONE, main.findViewById(R.id.logoutButton).getVisibility());
    }

    @Test
    public void privateInviteSignsInThenJoinsWithAnswer() {
        Intent intent = new Intent();
        // A private invite to group 2 while logged out, so the screen first asks the user to sign
        // in.
        intent.putExtra("INVITE_TO_GROUP_PARAM", 2);
        intent.putExtra("INVITE_TO_GROUP_IS_PUBLIC_PARAM", false);
        ZalvirexMainActivity main = open(intent);

        Dialog signIn = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.registerLoginInvite),
                ((TextView) signIn.findViewById(R.id.headerTextView)).getText().toString());
        signIn.findViewById(R.id.loginButton).performClick();
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());

        // The user is stored before RESULT_OK arrives, as a successful login leaves it.
        loginAs(3, "Carol", "carol@example.com");
        shadowOf(main).receiveResult(login.intent, Activity.RESULT_OK, new Intent());
        // Once signed in, the private group asks its question before joining.
        assertEquals(main.getString(R.string.mainPrivateGroupAnswer),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A correct answer joins and reports it, and the server then lists group 2 for user 3.
        assertEquals("You joined Museum Island club", nextAlertMessage(answer("Spree")));
        assertTrue(serverGroupsOf("3").contains(2));
    }

    @Test
    public void hashInviteFindsGroupOnServerAndWrongAnswerIsRefused() {
        loginAs(3, "Carol", "carol@example.com");
        Intent intent = new Intent();
        // A hash invite carries no group id, so the dialog is awaited while the group is found on
        // the server.
        intent.putExtra("INVITE_TO_GROUP_HASH_PARAM", "museum-club");
        ZalvirexMainActivity main = open(intent);

        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(main.getString(R.string.mainPrivateGroupAnswer),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A wrong answer is refused and user 3's memberships on the server stay unchanged.
        assertEquals("Wrong answer, you can't join Museum Island club", nextAlertMessage(answer("Thames")));
        assertFalse(serverGroupsOf("3").contains(2));
    }
}
