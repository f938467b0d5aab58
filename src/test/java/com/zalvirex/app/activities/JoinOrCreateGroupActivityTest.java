/*
 * Checks two ways the join-or-create screen falls back to the map fragment while it still waits
 * for a location: confirming the error dialog shown after a failed Play services connection, and a
 * cancelled resolution result. Each case builds a fresh activity with the GPS provider enabled on
 * the shadow LocationManager but no fix set. It then idles the main looper so posted work and
 * fragment transactions have run before the content frame is checked.
 */
package com.zalvirex.app.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.zalvirex.app.AppTestBase;
import com.zalvirex.app.R;
import com.zalvirex.app.fragments.JoinOrCreateGroupMapFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class JoinOrCreateGroupActivityTest extends AppTestBase {

    /** Opens the join screen with GPS on but no fix yet, so it waits for a location. */
    private JoinOrCreateGroupActivity openWaitingForLocation() {
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        JoinOrCreateGroupActivity a = Robolectric.buildActivity(JoinOrCreateGroupActivity.class).setup().get();
        // Runs everything setup posted to the main looper, so the test starts from the settled
        // waiting state.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static boolean showsMap(JoinOrCreateGroupActivity a) {
        // Idles first because a fragment commit is posted, not run at once; without it the lookup
        // could still find the old fragment.
        shadowOf(Looper.getMainLooper()).idle();
        return a.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof JoinOrCreateGroupMapFragment;
    }

    @Test
    public void playServicesErrorDismissedOrResolutionCancelledOpensTheMap() {
        JoinOrCreateGroupActivity unresolvable = openWaitingForLocation();
        unresolvable.onConnectionFailed(new ConnectionResult(9));
        shadowOf(Looper.getMainLooper()).idle();
        // Confirms the newest alert, the error dialog raised by the failed connection.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(showsMap(unresolvable));

        JoinOrCreateGroupActivity cancelled = openWaitingForLocation();
        // Delivers a cancelled result for request code 1001 directly, with no data intent.
        cancelled.onActivityResult(1001, Activity.RESULT_CANCELED, null);
        assertTrue(showsMap(cancelled));
    }
}
