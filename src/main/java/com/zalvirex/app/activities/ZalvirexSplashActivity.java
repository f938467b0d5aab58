/*
 * Splash screen that reads an optional invite deep link, may check the app version with the
 * server, and then forwards to the main activity. onCreate takes a group id, a privacy flag or an
 * invite hash from the path of an ACTION_VIEW intent. It runs GetVersionAsyncTask when online and
 * not logged in, and otherwise calls allowGoToFlow directly. allowGoToFlow sends logged-in users
 * straight to the main activity, while others stay until they tap the start button. A BLOCK or
 * WARNING version result shows a dialog whose negative button closes the app on BLOCK or continues
 * on WARNING.
 */
package com.zalvirex.app.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.MapsInitializer;
import com.zalvirex.app.R;
import com.zalvirex.app.application.ZalvirexApplication;
import com.zalvirex.app.communication.ServerDAO;
import com.zalvirex.app.dialogs.VersionDialog;
import com.zalvirex.app.enums.VersionPermission;
import com.zalvirex.app.models.VersionModel;
import com.zalvirex.app.preferenceutils.ZalvirexPreferenceUtils;
import com.zalvirex.app.utils.AsyncTask;
import com.zalvirex.app.utils.FontUtil;
import com.zalvirex.app.utils.NetworkUtil;

import java.io.IOException;
import java.util.List;

public class ZalvirexSplashActivity extends BaseActivity
{
	public static final String GA_TAG = "ZalvirexAndroid Splash Screen";

	private TextView getStartedButton;

	private GetVersionAsyncTask getVersionAsyncTask;
	/**
	 * -1 means no group invite; goesToActivity adds invite extras only when this or hashInvite is
	 * set.
	 */
	private int groupId = -1;
	/**
	 * Stays true unless the link's third path segment is exactly "private".
	 */
	private boolean isPublicGroup = true;
	String hashInvite = null;

	private void addShortcut()
	{
		// Add Shortcut

		Intent myAppIntent = new Intent(getApplicationContext(),
				ZalvirexSplashActivity.class);
		myAppIntent.setAction(Intent.ACTION_MAIN);

		Intent addIntent = new Intent(Intent.ACTION_MAIN);
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, myAppIntent);
		// Extra asks the launcher not to add a second shortcut if one exists.
		addIntent.putExtra("duplicate", false); // Just create once
		addIntent
				.putExtra(
						Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
						Intent.ShortcutIconResource.fromContext(this,
								R.drawable.app_icon));
		addIntent
				.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		getApplicationContext().sendBroadcast(addIntent);
	}

	private void delShortcut()
	{
		Intent myAppIntent = new Intent(getApplicationContext(),
				ZalvirexSplashActivity.class);
		myAppIntent.setAction(Intent.ACTION_MAIN);
		Intent shortcut = new Intent(
				"com.android.launcher.action.UNINSTALL_SHORTCUT");
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, myAppIntent);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));

		// Builds the activity's full class name from the package name and the local class name for
		// the shortcut intent.
		String appClass = getPackageName() + "."
				+ getLocalClassName();
		ComponentName comp = new ComponentName(getPackageName(),
				appClass);

		Intent intent = new Intent(Intent.ACTION_MAIN)
				.setComponent(comp);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);

		sendBroadcast(shortcut);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash_layout);

		getStartedButton = (TextView) findViewById(R.id.getStartedButton);
		getStartedButton.setTypeface(FontUtil.getInstance().getTypeface());
		getStartedButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				Tracker tracker = ((ZalvirexApplication) getApplication()).getGaTracker();
				tracker.send(new HitBuilders.EventBuilder()
						.setCategory(GA_TAG)
						.setAction("Start now")
						.build());

				v.setBackgroundColor(getResources().getColor(R.color.btn_pressed_color));
				goesToActivity();
			}
		});

		Intent intent = getIntent();
		// Example paths: /invite/42/private gives groupId 42 and a private group; /invite/abc
		// gives hashInvite "abc"; /invite/42 also has two segments, so "42" becomes the hash, not
		// a group id.
		if (Intent.ACTION_VIEW.equals(intent.getAction()))
		{
			Uri data = intent.getData();

			List<String> params = data.getPathSegments();
			if (null != params && !params.isEmpty())
			{
				String parName = params.get(0);
				if (parName.equals("invite"))
					if (params.size() > 2)
					{
						try
						{
							groupId = Integer.parseInt(params.get(1));
						} catch (NumberFormatException e)
						{
							// Not a group id: the app starts without an invite.
							Log.e(ZalvirexSplashActivity.class.getSimpleName(), "Invite without a group id", e);
						}
						if (params.size() >= 3)
						{
							isPublicGroup = !params.get(2).equals("private");
						}
					} else if (params.size() == 2)
					{
						hashInvite = params.get(1);
					}
			}
		}
		// Reset on each launch; set to true only after the version check finishes.
		ZalvirexPreferenceUtils.saveVersionChecked(this, false);
		// The server version check runs only for users who are not logged in and have
		// connectivity.
		if (NetworkUtil.hasInternetConnectivity(this) && !ZalvirexPreferenceUtils.isLogin(this))
		{
			getVersionAsyncTask = new GetVersionAsyncTask();
			getVersionAsyncTask.execute();
		} else
		{
			allowGoToFlow();
		}
	}

	public String getPackageVersion(Context context)
	{
		String applicationPackage;
		String currentVersionNumber = "UNKNOWN";

		try
		{
			// Uses the package of the generated R class as the package to query; any failure
			// leaves "UNKNOWN".
			applicationPackage = R.class.getPackage().getName();
			currentVersionNumber = context.getPackageManager()
					.getPackageInfo(applicationPackage, 0).versionName;
		} catch (Exception e)
		{
		}
		return currentVersionNumber;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (getVersionAsyncTask != null)
		{
			// Cancelling lets both doInBackground and onPostExecute return early, so no dialog or
			// navigation follows a destroyed screen.
			getVersionAsyncTask.cancel(true);
			getVersionAsyncTask = null;
		}
	}

	private void allowGoToFlow()
	{
		if (ZalvirexPreferenceUtils.isLogin(this))
		{
			goesToActivity();
		} else
		{
			// Not logged in: the screen stays, and Maps is initialized ahead of use; the start
			// button later calls goesToActivity.
			MapsInitializer.initialize(this);
		}
	}

	private void goesToActivity()
	{
		Intent intent = new Intent(this, ZalvirexMainActivity.class);
		// CLEAR_TOP together with finish() keeps the splash screen out of the back stack.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);

		if (groupId != -1 || !TextUtils.isEmpty(hashInvite))
		{
			Bundle bundle = new Bundle();
			if (groupId != -1)
			{
				bundle.putInt("INVITE_TO_GROUP_PARAM", groupId);
				bundle.putBoolean("INVITE_TO_GROUP_IS_PUBLIC_PARAM",
						isPublicGroup);
			}
			if (!TextUtils.isEmpty(hashInvite))
			{
				bundle.putString("INVITE_TO_GROUP_HASH_PARAM", hashInvite);
			}
			intent.putExtras(bundle);
		}

		startActivity(intent);
		finish();
	}

	public static void showVersionDialog(Context context,
										 VersionPermission versionPermission,
										 DialogInterface.OnClickListener dialogClickListener)
	{
		VersionDialog dialog = new VersionDialog(context, dialogClickListener, versionPermission);
		// Transparent window background, so only the dialog's own layout shows.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.show();
	}

	private class GetVersionAsyncTask extends AsyncTask<Void, Void, VersionModel>
	{
		@Override
		protected VersionModel doInBackground(Void... params)
		{
			if (isCancelled())
			{
				return null;
			}
			String currentVersionNumber = null;
			try
			{
				currentVersionNumber = getPackageManager()
						.getPackageInfo(getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e)
			{
				Log.e(ZalvirexSplashActivity.class.getSimpleName(),
						"Can't get version number from the app", e);
			}
			// Without a local version name, no server call is made and the result counts as ALLOW.
			if (TextUtils.isEmpty(currentVersionNumber))
			{
				return null;
			}
			try
			{
				return ServerDAO.checkVersion(currentVersionNumber);
			} catch (IOException e)
			{
				Log.e(ZalvirexSplashActivity.class.getSimpleName(),
						"Can't get version number from the server", e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(VersionModel versionModel)
		{
			if (isCancelled())
			{
				return;
			}
			VersionPermission permission;
			if (versionModel == null)
			{
				// A null result, whether from a failed request or a missing version, lets the user
				// continue.
				permission = VersionPermission.ALLOW;
			} else
			{
				permission = versionModel.getPermission();
			}

			switch (permission)
			{
				case BLOCK:
				case WARNING:
					final VersionPermission dialogPermission = permission;
					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Only the negative button is handled here; other buttons take no
							// action in this listener.
							switch (which)
							{
								case DialogInterface.BUTTON_NEGATIVE:
									if (dialogPermission == VersionPermission.BLOCK)
									{
										finish();
									} else if (dialogPermission == VersionPermission.WARNING)
									{
										allowGoToFlow();
									}
									break;
							}
						}
					};

					showVersionDialog(ZalvirexSplashActivity.this, permission, dialogClickListener);
					break;
				default:
					allowGoToFlow();
					break;
			}
			// Marks the check as done even when a dialog is still showing.
			ZalvirexPreferenceUtils.saveVersionChecked(ZalvirexSplashActivity.this, true);
			getVersionAsyncTask = null;
		}
	}
}
