/*
 * Tests the group-creation screen against the server. The main test taps the join screen's map,
 * checks that the create screen gets the tapped coordinates, recreates the screen mid-form, and
 * presses Create. It then checks that the screen finishes with RESULT_OK, that the returned group
 * id matches the group MyGroupList reports, and that the join screen passes that id on. The other
 * two tests press Create on forms the screen refuses. Each reads the refusal from a newly shown
 * dialog and uses a null from myGroup to show that no group reached the server.
 */
package com.zalvirex.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.android.gms.maps.model.LatLng;
import com.zalvirex.app.AppTestBase;
import com.zalvirex.app.R;
import com.zalvirex.app.activities.CreateNewGroupActivity;
import com.zalvirex.app.activities.JoinOrCreateGroupActivity;
import com.zalvirex.app.communication.ZalvirexServerCommu;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

// The tall screen of JoinOrCreateGroupMapFragmentTest.
@Config(qualifiers = "h1000dp")
public class CreateGroupFragmentTest extends AppTestBase {

    /** The user's group of this name as the server lists it (MyGroupList), or null. */
    private static JSONObject myGroup(int userId, String name) throws Exception {
        // The request sends the user id as a string together with the same coordinates as the join
        // screen's GPS fix.
        JSONObject body = new JSONObject().put("user_id", String.valueOf(userId))
                .put("Lattitude", 52.52).put("Longitude", 13.405);
        // Takes response.result from the reply and returns the first group whose GroupName matches
        // exactly; a missing key throws JSONException and fails the test.
        JSONArray groups = ZalvirexServerCommu.callJson("https://api.example/RestServiceImpl.svc/MyGroupList", body)
                .getJSONObject("response").getJSONArray("result");
        for (int i = 0; i < groups.length(); i++) {
            if (groups.getJSONObject(i).getString("GroupName").equals(name)) {
                return groups.getJSONObject(i);
            }
        }
        // Null means the server lists no group of that name for the user, which is how the refusal
        // tests show that nothing was created.
        return null;
    }

    /**
     * Opens the create screen straight from an intent carrying the coordinates, skipping the map,
     * then drains the main looper so posted work has run before the form is used.
     */
    private Activity openCreateScreen(double lat, double lng) {
        Intent intent = new Intent(app(), CreateNewGroupActivity.class)
                .putExtra(CreateNewGroupActivity.GROUP_COORDINATES_PARAM, new LatLng(lat, lng));
        Activity a = Robolectric.buildActivity(CreateNewGroupActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Presses Create and returns the message of the dialog it shows. */
    private static String createAndReadDialog(Activity a) {
        // Keeps the dialog that was shown before the click, so an old dialog is not mistaken for
        // the reaction to this press; the assertion demands a different instance.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        a.findViewById(R.id.createGroupButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue("no new dialog", dialog != null && dialog != before);
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void mapTapCreatesPrivateGroupForTheUser() throws Exception {
        loginAs(1, "Alice", "alice@example.com");
        JoinOrCreateGroupActivity join = JoinOrCreateGroupMapFragmentTest.openJoinScreen();
        View map = join.findViewById(R.id.map_view);
        // Taps 40 px right of and 40 px above the map centre; the assertions below expect
        // coordinates within 0.001 degrees of the user's 52.52, 13.405.
        JoinOrCreateGroupMapFragmentTest.tap(map, map.getWidth() / 2f + 40, map.getHeight() / 2f - 40);
        Intent toCreate = shadowOf(join).getNextStartedActivity();
        assertEquals(CreateNewGroupActivity.class.getName(), toCreate.getComponent().getClassName());
        LatLng place = toCreate.getParcelableExtra(CreateNewGroupActivity.GROUP_COORDINATES_PARAM);
        assertEquals(52.52, place.latitude, 0.001);
        assertEquals(13.405, place.longitude, 0.001);

        // Keeps the controller, because recreate() replaces the activity and controller.get() must
        // be called again afterwards.
        ActivityController<CreateNewGroupActivity> controller = Robolectric.buildActivity(CreateNewGroupActivity.class, toCreate).setup();
        shadowOf(Looper.getMainLooper()).idle();
        type(controller.get(), R.id.nameEditText, "Spree picnic");
        type(controller.get(), R.id.questionEditText, "Which bridge is red?");
        // Rotated while filling in the form: what was typed stays.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        Activity create = controller.get();
        type(create, R.id.answerEditText, "Oberbaum");
        create.findViewById(R.id.createGroupButton).performClick();
        // The click finishes the activity once creation is done; waitFor blocks until isFinishing
        // holds.
        waitFor(create::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        Intent result = shadowOf(create).getResultIntent();
        int groupId = result.getIntExtra(CreateNewGroupActivity.GROUP_ID_PARAM, -1);
        JSONObject group = myGroup(1, "Spree picnic");
        assertEquals(groupId, group.getInt("GroupId"));
        // Hours is never typed, so 10 is what the screen sends when the field is left empty.
        // Private is true because the box starts checked.
        assertEquals(10, group.getInt("Hours"));
        assertTrue(group.getBoolean("Private"));
        assertEquals("Which bridge is red?", group.getString("Question"));
        // A 1e-9 tolerance means the server stores the passed latitude unchanged.
        assertEquals(place.latitude, group.getDouble("Latitude"), 1e-9);

        // The join screen hands the new group on and closes.
        shadowOf(join).receiveResult(toCreate, Activity.RESULT_OK, result);
        assertTrue(join.isFinishing());
        assertEquals(groupId, shadowOf(join).getResultIntent().getIntExtra(CreateNewGroupActivity.GROUP_ID_PARAM, -1));
    }

    @Test
    public void formChecksNameQuestionAnswerAndHoursBeforeSending() throws Exception {
        loginAs(1, "Alice", "alice@example.com");
        Activity a = openCreateScreen(52.521, 13.406);
        assertTrue(((CheckBox) a.findViewById(R.id.private_checkBox)).isChecked());

        // Each press shows a dialog for the first missing field, in order: name, then question,
        // then answer.
        assertEquals("Please enter name", createAndReadDialog(a));
        type(a, R.id.nameEditText, "Spree picnic");
        assertEquals(a.getString(R.string.pleaseEnterQuestion), createAndReadDialog(a));
        type(a, R.id.questionEditText, "Which bridge is red?");
        assertEquals(a.getString(R.string.pleaseEnterAnswer), createAndReadDialog(a));

        // Hours are typed key by key; 0 and 25 are refused.
        EditText hours = a.findViewById(R.id.hourEditText);
        // Appending through the Editable runs the field's input filters the way a keystroke would.
        // "0" leaves the field empty, and "5" after "2" is dropped because it would make 25.
        hours.getText().append("0");
        assertEquals("", hours.getText().toString());
        hours.getText().append("2");
        hours.getText().append("5");
        assertEquals("2", hours.getText().toString());
        hours.getText().append("4");
        assertEquals("24", hours.getText().toString());

        assertFalse(a.isFinishing());
        // The activity is still open and the server has no group of that name, so the refused
        // presses sent nothing.
        assertNull(myGroup(1, "Spree picnic"));
    }

    @Test
    public void placeOutsideTheRadiusIsRefusedAndNothingSent() throws Exception {
        loginAs(1, "Alice", "alice@example.com");
        // About 1.6 km north of the user.
        Activity a = openCreateScreen(52.5345, 13.405);
        type(a, R.id.nameEditText, "Too far");
        ((CheckBox) a.findViewById(R.id.private_checkBox)).setChecked(false);

        assertEquals(a.getString(R.string.pleaseShooseGroupInYourRadius), createAndReadDialog(a));
        assertFalse(a.isFinishing());
        assertNull(myGroup(1, "Too far"));
    }
}
