/*
 * Shows a map on which a single tap picks a location for a new group and hands it back to the
 * calling activity. onAttach takes the shared DataStorage from the application. onCreateView
 * inflates the layout and passes map setup to BaseMapFragment.initGoogleMap, whose callback adds
 * the tap handler, the my-location layer, one marker per stored group and the first camera move.
 * The zoom-out button closes the screen without setting a result.
 */
package com.zalvirex.app.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zalvirex.app.R;
import com.zalvirex.app.activities.FullMapSelectGroupLocationActivity;
import com.zalvirex.app.application.ZalvirexApplication;
import com.zalvirex.app.utils.DataStorage;
import com.zalvirex.app.utils.ZalvirexUtils;

/**
 * Map screen on which the user taps a location for a new group.
 */
public class FullMapSelectGroupFragment extends BaseMapFragment {
	
	
	/** The Constant TAG. */
	public static final String TAG = FullMapSelectGroupFragment.class.getSimpleName();
	
	/** The data storage. */
	private DataStorage dataStorage;
	
	public static FullMapSelectGroupFragment newInstance() {
		return new FullMapSelectGroupFragment();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host's application must be ZalvirexApplication, or this cast throws.
		this.dataStorage = ((ZalvirexApplication) activity.getApplication()).getDataStorage();
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with a null parent, so the root is not attached to the container here.
		View view = inflater.inflate(R.layout.full_map_select_group_fragment, null);
		
		Button zoomOutButton = (Button) view.findViewById(R.id.zoomOutButton);
		zoomOutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishing without setResult means the caller receives RESULT_CANCELED and no
				// coordinates.
				getAttachedActivity().finish();
			}
		});
		
		this.initGoogleMap(savedInstanceState, view, new MapCallbackInterface() {
			@Override
			public void onMapInit(GoogleMap googleMap) {
				googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
					@Override
					public void onMapClick(LatLng latLng) {
						Intent resultIntent = new Intent();
						// The tapped LatLng goes back as an extra under SELECTED_COORDINATES_PARAM
						// with RESULT_OK, and the screen then closes, so only the first tap
						// counts.
						resultIntent.putExtra(FullMapSelectGroupLocationActivity.SELECTED_COORDINATES_PARAM, latLng);
						
						getAttachedActivity().setResult(Activity.RESULT_OK, resultIntent);
						getAttachedActivity().finish();
					}
				});
				
				googleMap.setMyLocationEnabled(true);
				googleMap.getUiSettings().setMyLocationButtonEnabled(true);

				if (dataStorage.getListGroups() != null) {
					for (int i = 0; i < dataStorage.getListGroups().size(); i++) {
						// Group coordinates are stored as strings and parsed here; parseDouble
						// throws on any value that is not a number, which stops the remaining
						// markers from being added.
						LatLng groupLocation = new LatLng(Double.parseDouble(dataStorage.getListGroups().get(i).getLat()), Double.parseDouble(dataStorage.getListGroups().get(i).getLng()));
						getGoogleMap().addMarker(new MarkerOptions()
								.position(groupLocation)
								.icon(BitmapDescriptorFactory.fromResource(R.drawable.gps_icon)));
					}
				}

				// Centres the map on the location last stored in ZalvirexUtils at zoom level 18.
				LatLng userLocation = new LatLng(ZalvirexUtils.CURRENT_LATITUDE, ZalvirexUtils.CURRENT_LONGITUDE);
				animateTo(userLocation, 18);
			}
		});
		return view;
	}
}
