/*
 * Hosts FullMapViewAllGroupsFragment under the shared header and passes it the group coordinates
 * from the launching intent.
 */
package com.zalvirex.app.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.google.android.gms.maps.model.LatLng;
import com.zalvirex.app.R;
import com.zalvirex.app.fragments.FullMapViewAllGroupsFragment;

public class FullMapViewAllGroupsActivity extends BaseFragmentActivity {

	public static final String GA_TAG = "ZalvirexAndroid Full Map View All Groups Screen";
	public static final String GROUP_COORDINATES_PARAM = "GROUP_COORDINATES_PARAM";

	private LatLng groupCoordinates;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHeader(R.string.All_Group_Location);

		// Null when the intent has no such extra. It is still passed on to the fragment.
		groupCoordinates = getIntent().getParcelableExtra(
				GROUP_COORDINATES_PARAM);

		// Runs on every onCreate, so a recreated activity replaces any restored fragment with a
		// new one.
		openAllGroupsFragment();
	}

	public void openAllGroupsFragment() {
		String fragmentTag = FullMapViewAllGroupsFragment.TAG;
		FragmentManager fm = getSupportFragmentManager();
		// Pops back-stack entries up to and including the fragment's tag, so the new fragment is
		// the only one in content_frame.
		fm.popBackStack(fragmentTag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		fm.beginTransaction()
				.replace(
						R.id.content_frame,
						FullMapViewAllGroupsFragment
								.newInstance(groupCoordinates)).commit();
	}
}
