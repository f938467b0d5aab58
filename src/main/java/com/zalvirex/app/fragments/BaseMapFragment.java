package com.zalvirex.app.fragments;

import android.os.Bundle;
import android.view.View;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.zalvirex.app.R;

/**
 * The Class BaseMapFragment.
 */
public class BaseMapFragment extends BaseFragment {
	
	/** The map view. */
	protected MapView mapView = null;
	
	/** The google map. */
	private GoogleMap googleMap;
	
	/*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onResume()
     */
    @Override
	public void onResume() {
		super.onResume();
		// mapView is only set in initGoogleMap. Subclasses must call it from onCreateView before
		// these lifecycle forwards run, or each forward throws NullPointerException. MapView
		// relies on its host passing these lifecycle calls through.
		mapView.onResume();
	}
	
	/*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onPause()
     */
    @Override
	public void onPause() {
		super.onPause();
		mapView.onPause();
	}
	
	/*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onDestroy()
     */
    @Override
	public void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}
	
	/*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onLowMemory()
     */
    @Override
	public void onLowMemory() {
		super.onLowMemory();
		mapView.onLowMemory();
	}
	
	
	/**
	 * Animate to.
	 *
	 * @param coordinates the coordinates
	 * @param zoomParam the zoom param
	 */
	protected void animateTo(LatLng coordinates, int zoomParam) {
        CameraUpdate zoom = CameraUpdateFactory.newLatLngZoom(
        		coordinates, zoomParam);
		// googleMap is only set once onMapReady fires. Call this and moveTo from onMapInit or
		// later, because before that the map is null.
		this.googleMap.animateCamera(zoom);
    }

    /**
     * Move to.
     *
     * @param coordinates the coordinates
     * @param zoomParam the zoom param
     */
    protected void moveTo(LatLng coordinates, int zoomParam) {
        CameraUpdate zoom = CameraUpdateFactory.newLatLngZoom(
        		coordinates, zoomParam);
		this.googleMap.moveCamera(zoom);
    }
	
	/**
	 * Inits the google map.
	 *
	 * @param savedInstanceState the saved instance state
	 * @param mainView the main view
	 * @param mapCallbackInterface the map callback interface
	 * @return the map view
	 */
	public MapView initGoogleMap(Bundle savedInstanceState, View mainView, final MapCallbackInterface mapCallbackInterface) {
		mapView = (MapView) mainView.findViewById(R.id.map_view);
		// MapView must receive onCreate with the saved state before the map is requested.
		mapView.onCreate(savedInstanceState);
		
		
		mapView.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				// The field is stored before the callback runs, so getGoogleMap() already works
				// inside onMapInit.
				BaseMapFragment.this.googleMap = googleMap;
				BaseMapFragment.this.googleMap.getUiSettings().setZoomGesturesEnabled(true);
				BaseMapFragment.this.googleMap.getUiSettings().setScrollGesturesEnabled(true);
				BaseMapFragment.this.googleMap.getUiSettings().setAllGesturesEnabled(true);
				BaseMapFragment.this.googleMap.getUiSettings().setCompassEnabled(true);
				BaseMapFragment.this.googleMap.getUiSettings().setZoomControlsEnabled(true);
				
				// Subclass setup such as listeners, markers and the camera belongs here, because
				// the map does not exist before this point.
				mapCallbackInterface.onMapInit(googleMap);
			}
		});
		
		// Returns at once; the map itself arrives later through the callback.
		return mapView;
	}
	
	/**
	 * Gets the google map.
	 *
	 * @return the google map
	 */
	public GoogleMap getGoogleMap() {
		return googleMap;
	}

	/**
	 * The Interface MapCallbackInterface.
	 */
	public interface MapCallbackInterface {
		
		/**
		 * On map init.
		 *
		 * @param googleMap the google map
		 */
		void onMapInit(GoogleMap googleMap);
	}
}
