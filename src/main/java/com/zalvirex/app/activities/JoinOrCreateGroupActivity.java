/*
 * Finds the user's position and then shows the group map fragment, with or without a fix.
 * setupLocationClient looks at which providers are enabled. If none are, it opens the location
 * settings once and checks again on return. Before Honeycomb it uses a recent last-known fix or
 * registers listeners on both GPS and network. Otherwise it connects a GoogleApiClient, and
 * onConnected then requests high-accuracy fused updates. The paths meet in onLocationFetched,
 * which dismisses the progress dialog, stops updates, disconnects the client and posts the
 * fragment replacement; connection failures go through Play services resolution or an error dialog
 * that continues on dismissal.
 */
package com.zalvirex.app.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.facebook.Session;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.zalvirex.app.R;
import com.zalvirex.app.application.ZalvirexApplication;
import com.zalvirex.app.fragments.JoinOrCreateGroupMapFragment;
import com.zalvirex.app.utils.DataStorage;
import com.zalvirex.app.utils.ZalvirexUtils;
import com.zalvirex.app.utils.NetworkUtil;

import java.util.Date;

public class JoinOrCreateGroupActivity extends BaseFragmentActivity implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener,
		LocationListener
{

    public static final String GA_TAG = "ZalvirexAndroid Join Or Create A Group Screen";

	/**
	 * Request codes read back in onActivityResult; OPEN_GPS_SETTINGS_REQUEST is the code turnGPSOn
	 * uses for the settings screen.
	 */
	public static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
	public static final int OPEN_GPS_SETTINGS_REQUEST = 9001;

	private static final String DIALOG_ERROR = "dialog_error";
	/**
	 * Used both by startResolutionForResult and by the Play services error dialog, so both results
	 * arrive in the same onActivityResult case.
	 */
	private static final int REQUEST_RESOLVE_ERROR = 1001;

	/**
	 * Fused update interval in milliseconds (10 seconds).
	 */
	private static final long UPDATE_INTERVAL = 10000;
	public static final int UPDATE_INTERVAL_IN_SECONDS = 10;
	private static final int MILLISECONDS_PER_SECOND = 1000;

	// Google Play Service fused API Location Service
	private GoogleApiClient mGoogleApiClient;

	/**
	 * True while a resolution or error dialog is pending; a further connection failure in that
	 * state gives up and continues without a location.
	 */
	private boolean mResolvingError = false;
	/**
	 * Keeps fused updates requested at most once and lets stopLocationUpdates remove them only
	 * when they were requested.
	 */
	private boolean mRequestingLocationUpdates = false;
	/**
	 * Platform listeners for the pre-Honeycomb path, kept as fields so each can unregister the
	 * other and onDestroy can unregister whichever is still set.
	 */
	private android.location.LocationListener locationListenerGPS;
	private android.location.LocationListener locationListenerNetwork;
	private boolean isLocationDetermined = false;

	// Progress dialog
	private ProgressDialog mProgressDialog;
	private FragmentManager fragmentManager;

	private DataStorage dataStorage;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHeader(R.string.Join_Or_Create_A_Group);

		// Kept so onDestroy can clear the stored group list.
		dataStorage = ((ZalvirexApplication) getApplication()).getDataStorage();

		fragmentManager = getSupportFragmentManager();

		// Hide loading layout
		findViewById(R.id.loadingLayout).setVisibility(View.GONE);

		// true allows one trip to the location settings when both providers are off.
		setupLocationClient(true);
	}

	protected void stopLocationUpdates()
	{
		if (mRequestingLocationUpdates)
		{
			mRequestingLocationUpdates = false;

			if (mGoogleApiClient != null)
			{
				LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
			}
		}
	}

	/**
	 * Request updates at startup
	 */
	public void startLocationUpdates()
	{
		// Requires a connected client; called from determineLocation after onConnected, so a
		// second call while updates are active does nothing.
		if (!mRequestingLocationUpdates && mGoogleApiClient.isConnected())
		{
			// The dialog is cancelable, and cancelling it continues to the map with whatever
			// coordinates are already stored.
			mProgressDialog = ProgressDialog.show(this, "", getString(R.string.pleaseWaitFetchLocation), true, true,
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							onLocationFetched();
						}
					});

			mRequestingLocationUpdates = true;
			LocationRequest locationRequest = new LocationRequest();

			locationRequest.setInterval(UPDATE_INTERVAL);

			// Use high accuracy
			locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

			// Request updates
			LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient,
					locationRequest, this);
		}
	}

	@Override
	public void onConnected(Bundle bundle)
	{
		// Connection finished, so fused updates can now be requested.
		determineLocation();
	}

	@Override
	public void onConnectionSuspended(int i)
	{
	}

	@Override
	public void onConnectionFailed(ConnectionResult result)
	{
		// If an error resolution already failed, continue without a location.
		if (mResolvingError)
		{
			// Second failure: skip location and open the map.
			onLocationFetched();
		} else
		{
			// Try to resolve the error
			if (result.hasResolution())
			{
				try
				{
					// Set before the resolution starts; its outcome comes back through
					// REQUEST_RESOLVE_ERROR in onActivityResult.
					mResolvingError = true;
					result.startResolutionForResult(this, REQUEST_RESOLVE_ERROR);
				} catch (IntentSender.SendIntentException e)
				{
					// There was an error with the resolution intent. Try again.
					mGoogleApiClient.connect();
				}
			} else
			{
				// Get the error code
				int errorCode = result.getErrorCode();

				// Get the error dialog from Google Play services
				showErrorDialog(errorCode);
				// Cleared again only by onDialogDismissed when the error dialog closes.
				mResolvingError = true;
			}
		}
	}

	private void setupLocationClient(boolean checkGPSOn)
	{
		try
		{
			final LocationManager locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
			boolean statusOfGPS = locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
			boolean statusOfNetworkProvider = locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

			// Only the network provider is on but there is no internet, so no fix is expected;
			// continue without one.
			if (statusOfNetworkProvider && !statusOfGPS
					&& !NetworkUtil.checkInternetConnectivity(this))
			{
				onLocationFetched();
			} else if (!statusOfGPS && !statusOfNetworkProvider)
			{
				// Both providers are off: the first time, send the user to settings; after
				// returning from settings (checkGPSOn false), give up.
				if (checkGPSOn)
				{
					turnGPSOn();
				} else
				{
					onLocationFetched();
				}
			} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			{
				// Pre-Honeycomb path uses LocationManager directly instead of the fused client.
				Location locationGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				Location locationNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				boolean isLocationValid = false;
				// A last known location is used only if it is less than an hour old
				if (locationGPS != null)
				{
					long lastProviderTime = locationGPS.getTime();
					// Accepts a fix younger than 3,600,000 ms; e.g. a fix taken 30 minutes ago is
					// 1,800,000 ms old and is used, while a time of 0 is treated as no fix.
					if (lastProviderTime != 0 && (new Date().getTime() - lastProviderTime) < 60 * 60 * 1000)
					{
						onLocationChanged(locationGPS);
						isLocationValid = true;
					}
				}
				// The network fix is tried only when the GPS fix was missing or too old.
				if (!isLocationValid && locationNetwork != null)
				{
					long lastProviderTime = locationNetwork.getTime();
					if (lastProviderTime != 0 && (new Date().getTime() - lastProviderTime) < 60 * 60 * 1000)
					{
						onLocationChanged(locationNetwork);
						isLocationValid = true;
					}
				}
				if (!isLocationValid)
				{
					mProgressDialog = ProgressDialog.show(this, "", getString(R.string.pleaseWaitFetchLocation), true, true,
							new DialogInterface.OnCancelListener()
							{
								@Override
								public void onCancel(DialogInterface dialog)
								{
									onLocationFetched();
								}
							});

					locationListenerGPS = new android.location.LocationListener()
					{
						public void onLocationChanged(Location location)
						{
							if (location != null)
							{
								// Whichever provider delivers first removes both listeners, so
								// only one fix reaches the activity.
								locationManager.removeUpdates(this);
								locationManager.removeUpdates(locationListenerNetwork);
								locationListenerGPS = null;
								locationListenerNetwork = null;
								JoinOrCreateGroupActivity.this.onLocationChanged(location);
							}
						}

						public void onProviderDisabled(String provider)
						{
						}

						public void onProviderEnabled(String provider)
						{
						}

						public void onStatusChanged(String provider, int status, Bundle extras)
						{
						}
					};

					locationListenerNetwork = new android.location.LocationListener()
					{
						public void onLocationChanged(Location location)
						{
							if (location != null)
							{
								locationManager.removeUpdates(this);
								locationManager.removeUpdates(locationListenerGPS);
								locationListenerGPS = null;
								locationListenerNetwork = null;
								JoinOrCreateGroupActivity.this.onLocationChanged(location);
							}
						}

						public void onProviderDisabled(String provider)
						{
						}

						public void onProviderEnabled(String provider)
						{
						}

						public void onStatusChanged(String provider, int status, Bundle extras)
						{
						}
					};
					// minTime 0 and minDistance 0 ask for updates as often as the provider can
					// give them.
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGPS);
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);
				}
			} else
			{
				// Create location client
				mGoogleApiClient = new GoogleApiClient.Builder(this)
						.addApi(LocationServices.API)
						.addConnectionCallbacks(this)
						.addOnConnectionFailedListener(this)
						.build();

				// Connection is asynchronous; success leads to onConnected, failure to
				// onConnectionFailed.
				mGoogleApiClient.connect();
			}
		} catch (Exception e)
		{
            // Any failure here is only logged, and the progress dialog and map are not shown from
            // this path.
            Log.e(GA_TAG, "setupLocationClient error", e);
		}
	}

	/**
	 * Determine user location
	 */
	public void determineLocation()
	{
		// Each provider check is wrapped separately so an exception on one leaves that flag false
		// without losing the other.
		final LocationManager locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
		boolean statusOfGPS = false;
		boolean statusOfNetworkProvider = false;
		try
		{

			statusOfGPS = locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
		}
		catch(Exception e){}

		try
		{

			statusOfNetworkProvider = locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		}
		catch(Exception e){}

		if (statusOfGPS || statusOfNetworkProvider)
		{
			// The client is null when the pre-Honeycomb path ran, and then no fused updates are
			// requested.
			if (mGoogleApiClient != null)
			{
				// Get longitude and latitude location of user
				startLocationUpdates();
			}
		}
	}


	@Override
	public void onLocationChanged(Location location)
	{
		if (location != null)
		{
			isLocationDetermined = true;
			// Stored in static fields, where the map fragment and other code can read them.
			ZalvirexUtils.CURRENT_LATITUDE = location.getLatitude();
			ZalvirexUtils.CURRENT_LONGITUDE = location.getLongitude();

			onLocationFetched();
		}
	}

	protected void onLocationFetched()
	{
		if (mProgressDialog != null && mProgressDialog.isShowing())
			mProgressDialog.dismiss();

		// (0, 0) is treated as no location; e.g. when both fields still hold 0.0, the user gets
		// the not-found toast but the map still opens.
		if (ZalvirexUtils.CURRENT_LATITUDE == 0 && ZalvirexUtils.CURRENT_LONGITUDE == 0)
		{
			Toast.makeText(this, R.string.notFoundLoaction, Toast.LENGTH_LONG).show();
		}

		// Stops and disconnects before opening the map, so a later fused update cannot trigger a
		// second open.
		stopLocationUpdates();
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected())
		{
			mGoogleApiClient.disconnect();
		}

		openJoinOrCreateGroupFragment();
	}

	public void openJoinOrCreateGroupFragment()
	{
		// Posting defers the transaction to a later pass of the main looper instead of running it
		// inside the current callback.
		new Handler().post(new Runnable()
		{
			@Override
			public void run()
			{
				// pop the stack to clear  up all the fragments
				String tagName = JoinOrCreateGroupMapFragment.TAG;
				// POP_BACK_STACK_INCLUSIVE removes the entry tagged with the fragment's TAG and
				// everything above it before the new fragment replaces the content frame.
				fragmentManager.popBackStack(tagName, FragmentManager.POP_BACK_STACK_INCLUSIVE);

				fragmentManager.beginTransaction().replace(R.id.content_frame, JoinOrCreateGroupMapFragment.newInstance())
						.commit();
			}
		});
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Clears the shared group list held by the application's data storage when the screen goes
		// away.
		dataStorage.setListGroups(null);

		stopLocationUpdates();
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected())
			mGoogleApiClient.disconnect();

		// Listeners are still set only if no pre-Honeycomb fix arrived, so they must be removed
		// here.
		if (locationListenerGPS != null || locationListenerNetwork != null)
		{
			final LocationManager locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);

			if (locationListenerGPS != null)
			{
				locationManager.removeUpdates(locationListenerGPS);
			}
			if (locationListenerNetwork != null)
			{
				locationManager.removeUpdates(locationListenerNetwork);
			}
		}
	}

	// Define a DialogFragment that displays the error dialog
	public static class ErrorDialogFragment extends DialogFragment
	{
		// Return a Dialog to the DialogFragment.
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			// Get the error code
			int errorCode = getArguments().getInt(DIALOG_ERROR);

			// Passing REQUEST_RESOLVE_ERROR routes any action taken from this dialog to the same
			// result case as startResolutionForResult.
			return GooglePlayServicesUtil.getErrorDialog(errorCode, getActivity(),
					REQUEST_RESOLVE_ERROR);
		}

		/**
		 * Assumes the fragment is hosted by this activity; dismissal clears mResolvingError and
		 * opens the map without a location.
		 */
		@Override
		public void onDismiss(DialogInterface dialog)
		{
			((JoinOrCreateGroupActivity) getActivity()).onDialogDismissed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{

		// Decide what to do based on the original request code
		switch (requestCode)
		{
			case CONNECTION_FAILURE_RESOLUTION_REQUEST:
				/*
				 * If the resolution was cancelled, Play services are missing
				 */
				switch (resultCode)
				{
					// A cancelled result here ends the screen with a toast.
					case Activity.RESULT_CANCELED:
						Toast.makeText(this, R.string.playServicesMustBeInstalled,
								Toast.LENGTH_SHORT).show();
						finish();
						break;

					default:
						break;
				}
				break;
			case OPEN_GPS_SETTINGS_REQUEST:
				// Waits 300 ms before rechecking the providers after the settings screen closes.
				new Handler().postDelayed(new Runnable()
				{
					/**
					 * Check for GPS status
					 */
					@Override
					public void run()
					{
						final LocationManager locationManager = (LocationManager) JoinOrCreateGroupActivity.this.getSystemService(LOCATION_SERVICE);
						boolean statusOfGPS = locationManager
								.isProviderEnabled(LocationManager.GPS_PROVIDER);
						boolean statusOfNetworkProvider = locationManager
								.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
						// If GPS and network are still off, continue without a location.
						if (!statusOfGPS && !statusOfNetworkProvider)
						{
							onLocationFetched();
						} else
						{
							// false prevents opening the settings screen a second time.
							setupLocationClient(false);
						}
					}
				}, 300);

				break;
			case REQUEST_RESOLVE_ERROR:
				// After a resolution the client connects again; without one the map opens without
				// a location.
				if (resultCode == Activity.RESULT_OK)
				{
					// Resolution succeeded: reconnect, which leads back to onConnected.
					mGoogleApiClient.connect();
				} else
				{
					onLocationFetched();
				}
				break;
			default:
				// Other request codes go to the superclass and, when a Facebook session is active,
				// to that session.
				super.onActivityResult(requestCode, resultCode, data);
				if (Session.getActiveSession() != null)
				{
					Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
				}
				break;
		}
	}

	/**
	 * Turn GPS on
	 */
	private boolean turnGPSOn()
	{
		// Returns false only when starting the settings activity threw.
		boolean result = true;
		try
		{
			Intent intent = new Intent(
					android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			startActivityForResult(intent, OPEN_GPS_SETTINGS_REQUEST);
		} catch (Exception e)
		{
			result = false;
            Log.e(GA_TAG, "turnGPSOn error", e);
		}
		return result;
	}

	/* Creates a dialog for an error message */
	private void showErrorDialog(int errorCode)
	{
		// Create a fragment for the error dialog
		ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
		// Pass the error that should be displayed
		Bundle args = new Bundle();
		args.putInt(DIALOG_ERROR, errorCode);
		dialogFragment.setArguments(args);
		// Dismissing this dialog calls onDialogDismissed through ErrorDialogFragment.onDismiss.
		dialogFragment.show(getSupportFragmentManager(), "errordialog");
	}

	/* Called from ErrorDialogFragment when the dialog is dismissed. */
	public void onDialogDismissed()
	{
		// Clearing the flag lets a later connection failure try resolution again.
		mResolvingError = false;
		onLocationFetched();
	}

}
