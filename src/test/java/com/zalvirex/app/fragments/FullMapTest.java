/*
 * Tests the two full-screen map activities opened from the join screen. The zoom button opens
 * FullMapSelectGroupLocationActivity, where a tap finishes it with the picked coordinates. Handed
 * back to the join screen, those coordinates open the create screen unchanged. Pressing a group
 * row's location opens FullMapViewAllGroupsActivity, which is checked through the GoogleMap's
 * private fields, read by reflection, for its marker count and camera target.
 */
package com.zalvirex.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.zalvirex.app.AppTestBase;
import com.zalvirex.app.R;
import com.zalvirex.app.activities.CreateNewGroupActivity;
import com.zalvirex.app.activities.FullMapSelectGroupLocationActivity;
import com.zalvirex.app.activities.FullMapViewAllGroupsActivity;
import com.zalvirex.app.activities.JoinOrCreateGroupActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

// The tall screen of JoinOrCreateGroupMapFragmentTest.
@Config(qualifiers = "h1000dp")
public class FullMapTest extends AppTestBase {

    /**
     * Builds and sets up the activity, then drains the main looper so map and fragment work posted
     * during setup has run.
     */
    private static Activity open(Class<? extends Activity> type, Intent intent) {
        Activity a = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /**
     * The map lives in the BaseMapFragment placed in content_frame.
     */
    private static GoogleMap map(Activity a) {
        return ((BaseMapFragment) ((FragmentActivity) a).getSupportFragmentManager()
                .findFragmentById(R.id.content_frame)).getGoogleMap();
    }

    /** The camera target the map keeps privately (the real API shows it only on screen). */
    private static LatLng cameraTarget(GoogleMap map) throws Exception {
        // Reads the GoogleMap class's private target field; if the field is absent,
        // getDeclaredField throws and fails the test.
        Field f = GoogleMap.class.getDeclaredField("target");
        f.setAccessible(true);
        return (LatLng) f.get(map);
    }

    @Test
    public void tapOnFullMapPicksPlaceAndCreateGroupOpensThere() {
        JoinOrCreateGroupActivity join = JoinOrCreateGroupMapFragmentTest.openJoinScreen();
        join.findViewById(R.id.mapZoomButton).performClick();
        Intent toMap = shadowOf(join).getNextStartedActivity();
        assertEquals(FullMapSelectGroupLocationActivity.class.getName(), toMap.getComponent().getClassName());

        Activity full = open(FullMapSelectGroupLocationActivity.class, toMap);
        View mapView = full.findViewById(R.id.map_view);
        // Taps 200 px right of the map centre at the centre's height.
        JoinOrCreateGroupMapFragmentTest.tap(mapView, mapView.getWidth() / 2f + 200, mapView.getHeight() / 2f);
        assertTrue(full.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(full).getResultCode());
        Intent result = shadowOf(full).getResultIntent();
        LatLng picked = result.getParcelableExtra(FullMapSelectGroupLocationActivity.SELECTED_COORDINATES_PARAM);
        // The map opens on the user; the tap was east of it.
        assertTrue(picked.longitude > 13.405);

        // Returns the picked place to the join screen, which reacts by starting the create screen.
        shadowOf(join).receiveResult(toMap, Activity.RESULT_OK, result);
        Intent toCreate = shadowOf(join).getNextStartedActivity();
        assertEquals(CreateNewGroupActivity.class.getName(), toCreate.getComponent().getClassName());
        LatLng place = toCreate.getParcelableExtra(CreateNewGroupActivity.GROUP_COORDINATES_PARAM);
        // A delta of 0 requires the join screen to pass the picked coordinates on exactly.
        assertEquals(picked.latitude, place.latitude, 0);
        assertEquals(picked.longitude, place.longitude, 0);
    }

    @Test
    public void groupLocationShowsEveryGroupCentredOnThatGroup() throws Exception {
        JoinOrCreateGroupActivity join = JoinOrCreateGroupMapFragmentTest.openJoinScreen();
        JoinOrCreateGroupMapFragmentTest.row(join, "Museum Island club").findViewById(R.id.locationGroupLayout).performClick();
        Intent toMap = shadowOf(join).getNextStartedActivity();
        assertEquals(FullMapViewAllGroupsActivity.class.getName(), toMap.getComponent().getClassName());

        Activity full = open(FullMapViewAllGroupsActivity.class, toMap);
        GoogleMap map = map(full);
        // Two markers, one for each group in the join screen's list.
        assertEquals(2, JoinOrCreateGroupMapFragmentTest.markerCount(map));
        // With delta 0, the camera target must be exactly these coordinates, not the user's 52.52,
        // 13.405.
        assertEquals(52.5169, cameraTarget(map).latitude, 0);
        assertEquals(13.4019, cameraTarget(map).longitude, 0);
    }
}
