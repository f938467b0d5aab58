/*
 * Each time a subclass starts, this names the tracked screen by passing the subclass's class name
 * through GoogleAnalyticsScreens, then sends an app-view hit through the application's shared
 * tracker.
 */
package com.zalvirex.app.activities;

import android.support.v4.app.FragmentActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zalvirex.app.application.ZalvirexApplication;
import com.zalvirex.app.enums.GoogleAnalyticsScreens;

public class BaseActivity extends FragmentActivity{
	
	protected void onStart() {
		super.onStart();
		// The cast requires the Application object to be a ZalvirexApplication.
		Tracker gaTracker = ((ZalvirexApplication)getApplication()).getGaTracker();
		 gaTracker.setScreenName(GoogleAnalyticsScreens.getInstance().get(getClass().getName()));
		 gaTracker.send(new HitBuilders.AppViewBuilder().build());
	}
}
