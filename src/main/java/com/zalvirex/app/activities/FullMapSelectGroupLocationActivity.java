/*
 * Hosts FullMapSelectGroupFragment under the shared header, titled for choosing a group location,
 * with the result preset to canceled.
 */
package com.zalvirex.app.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.zalvirex.app.R;
import com.zalvirex.app.fragments.FullMapSelectGroupFragment;

public class FullMapSelectGroupLocationActivity extends BaseFragmentActivity {

	public static final String GA_TAG = "ZalvirexAndroid Full Map Select Group Screen";
	
	public static final String SELECTED_COORDINATES_PARAM = "SELECTED_COORDINATES_PARAM";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHeader(R.string.Select_Group_Location);
		setResult(RESULT_CANCELED);

		// Runs on every onCreate, so a recreated activity replaces any restored fragment with a
		// new one.
		openFullMapSelectGroupFragment();
	}

	public void openFullMapSelectGroupFragment() {
		String fragmentTag = FullMapSelectGroupFragment.TAG;
		FragmentManager fm = getSupportFragmentManager();
		// Pops back-stack entries up to and including the fragment's tag, then puts a new fragment
		// into content_frame.
		fm.popBackStack(fragmentTag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		fm.beginTransaction()
				.replace(R.id.content_frame,
						FullMapSelectGroupFragment.newInstance()).commit();
	}
}
