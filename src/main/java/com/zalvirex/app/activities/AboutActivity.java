/*
 * Shows the about screen: an about text, a tappable website link and the installed version, all in
 * the app typeface, with a back button that closes the screen. Before building the views, onCreate
 * makes a CrashReporter the process-wide uncaught-exception handler, giving it a subject made from
 * the package name and the version that getPackageVersion returns. Screen tracking is inherited
 * from BaseActivity.onStart.
 */
package com.zalvirex.app.activities;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvirex.app.R;
import com.zalvirex.app.utils.CrashReporter;
import com.zalvirex.app.utils.FontUtil;

import java.lang.Thread.UncaughtExceptionHandler;

public class AboutActivity extends BaseActivity {

	public static final String GA_TAG = "ZalvirexAndroid About Screen";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_layout);

		String packageName = getPackageName();
		String versionName = getPackageVersion(getApplicationContext());
		String subject = "Error: " + packageName + " (" + versionName + ")";
		UncaughtExceptionHandler myHandler = new CrashReporter(this, subject);
		// This replaces the default handler for every thread in the process, not just this screen,
		// so later uncaught exceptions anywhere go to this CrashReporter.
		Thread.setDefaultUncaughtExceptionHandler(myHandler);
		 
		TextView aboutTextView = (TextView)findViewById(R.id.headerTextView);
		TextView versionTextView = (TextView)findViewById(R.id.versionTextView);
		TextView linkTextView = (TextView)findViewById(R.id.linkTextView);
		
		versionTextView.setTypeface(FontUtil.getInstance().getTypeface());
		linkTextView.setTypeface(FontUtil.getInstance().getTypeface());
		aboutTextView.setTypeface(FontUtil.getInstance().getTypeface());
	    
	    aboutTextView.setText(R.string.about);
	    linkTextView.setText(Html.fromHtml("<a href=\"http://www.photoshare.example\">http://www.photoshare.example</a>"));
	    // LinkMovementMethod makes the anchor built by Html.fromHtml respond to taps; without it
	    // the link is shown but cannot be clicked.
	    linkTextView.setMovementMethod(LinkMovementMethod.getInstance());
	    
	    // The label is the localized version string, a space, then the version name, or "UNKNOWN"
	    // when the lookup failed.
	    versionTextView.setText(getString(R.string.version) + " " + versionName);
	    
	    ImageView backButton = (ImageView)findViewById(R.id.backButton);
	    backButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
	}
	
	/**
	 * Gets the installed version name of the package that holds the generated R class,
	 * com.zalvirex.app. Any exception is swallowed and the method returns "UNKNOWN".
	 */
	public String getPackageVersion(Context context) {
		String version = "UNKNOWN";
		try {
			String packageName = R.class.getPackage().getName();
			PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
			version = info.versionName;
		} catch (Exception e) {

		}
		return version;
	}
}
