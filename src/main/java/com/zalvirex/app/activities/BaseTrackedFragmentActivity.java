/*
 * On every start, names the tracked screen after the concrete subclass, mapped through
 * GoogleAnalyticsScreens, and sends an app-view hit through the application's shared tracker.
 */
package com.zalvirex.app.activities;

import android.support.v4.app.FragmentActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zalvirex.app.application.ZalvirexApplication;
import com.zalvirex.app.enums.GoogleAnalyticsScreens;

public class BaseTrackedFragmentActivity extends FragmentActivity{

	
	protected void onStart() {
		super.onStart();
		// getClass() returns the running subclass, so each screen is reported under its own mapped
		// name.
		Tracker gaTracker = ((ZalvirexApplication)getApplication()).getGaTracker();
		 gaTracker.setScreenName(GoogleAnalyticsScreens.getInstance().get(getClass().getName()));
		 gaTracker.send(new HitBuilders.AppViewBuilder().build());
	}
}
