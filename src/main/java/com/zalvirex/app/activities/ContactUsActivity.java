/*
 * Shows the contact screen: a header, a contact text and a tappable support email link, all in the
 * app typeface, with a back button that closes the screen. Before building the views, onCreate
 * makes a CrashReporter the process-wide uncaught-exception handler, with a subject built from the
 * package name and the version from getPackageVersion. Screen tracking comes from
 * BaseActivity.onStart.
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

public class ContactUsActivity extends BaseActivity {

	public static final String GA_TAG = "ZalvirexAndroid Contact Us Screen";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_us_layout);

		String packageName = getPackageName();
		String versionName = getPackageVersion(getApplicationContext());
		String subject = "Error: " + packageName + " (" + versionName + ")";
		UncaughtExceptionHandler myHandler = new CrashReporter(this, subject);
		// This replaces the default handler for every thread in the process, so it stays in effect
		// after this screen closes.
		Thread.setDefaultUncaughtExceptionHandler(myHandler);
		
		TextView headerTextView = (TextView)findViewById(R.id.headerTextView);
		TextView contactTextView = (TextView)findViewById(R.id.contactUsTextView);
		TextView emailTextView = (TextView)findViewById(R.id.emailTextView);
		
		headerTextView.setTypeface(FontUtil.getInstance().getTypeface());
		emailTextView.setTypeface(FontUtil.getInstance().getTypeface());
		contactTextView.setTypeface(FontUtil.getInstance().getTypeface());
		
	    headerTextView.setText(R.string.contact);
	    emailTextView.setText(Html.fromHtml("<a href=\"mailto:support@photoshare.example\">support@photoshare.example</a>"));
	    // LinkMovementMethod makes the mailto anchor built by Html.fromHtml respond to taps;
	    // without it the address is shown but cannot be clicked.
	    emailTextView.setMovementMethod(LinkMovementMethod.getInstance());
	    
	    ImageView backButton = (ImageView)findViewById(R.id.backButton);
	    backButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
	}
	
	/**
	 * Gets the installed version name of com.zalvirex.app, the package of the generated R class.
	 * Any exception is swallowed and "UNKNOWN" is returned.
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
