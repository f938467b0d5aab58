/*
 * Hosts CreateGroupFragment under the shared header-and-back-button layout and passes it the
 * coordinates from the launching intent. The result starts as canceled, and activity results are
 * also forwarded to the active Facebook session.
 */
package com.zalvirex.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.facebook.Session;
import com.google.android.gms.maps.model.LatLng;
import com.zalvirex.app.R;
import com.zalvirex.app.fragments.CreateGroupFragment;

public class CreateNewGroupActivity extends BaseFragmentActivity{

	public static final String GA_TAG = "ZalvirexAndroid Create Group Screen";
    public static final String GROUP_ID_PARAM = "GROUP_ID_PARAM";
    public static final String GROUP_COORDINATES_PARAM = "GROUP_COORDINATES_PARAM";
    
    private LatLng userCoordinates;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setHeader(R.string.Create_New_Group);
	    // If nothing calls setResult later, the caller receives RESULT_CANCELED when this screen
	    // finishes.
	    setResult(RESULT_CANCELED);
	    
	    // Null when the intent carries no coordinates. The value goes unchanged to
	    // CreateGroupFragment.newInstance.
	    userCoordinates = getIntent().getParcelableExtra(GROUP_COORDINATES_PARAM);
	    
	    // A recreated screen keeps its restored fragment and what was typed there.
	    if (savedInstanceState == null) {
	    	openCreateGroupFragment();
	    }
	}
	
	public void openCreateGroupFragment() {
    	String fragmentTag = CreateGroupFragment.TAG;
		FragmentManager fm = getSupportFragmentManager();
    	// Pops back-stack entries up to and including one named with the fragment's tag. It then
    	// puts a new fragment into content_frame without adding that replacement to the back
    	// stack.
    	fm.popBackStack(fragmentTag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    	fm.beginTransaction().replace(R.id.content_frame,
    			CreateGroupFragment.newInstance(userCoordinates)).commit();
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes the result to the active Facebook session, if one exists, so the session can
		// handle results of activities it started.
		if(Session.getActiveSession() != null) {
			Session.getActiveSession().onActivityResult(this, requestCode,
					resultCode, data);
		}
	}
}
