/*
 * Shows every group in the shared DataStorage as a marker on a Google map, then centres the
 * camera. newInstance packs an optional LatLng into the fragment arguments, and onAttach takes the
 * DataStorage from the application. onCreateView reads the LatLng back and hands a callback to
 * initGoogleMap. When the map is ready, the callback draws the markers and zooms to the given
 * point, or to the user's current coordinates when none was passed.
 */
package com.zalvirex.app.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zalvirex.app.R;
import com.zalvirex.app.application.ZalvirexApplication;
import com.zalvirex.app.utils.DataStorage;
import com.zalvirex.app.utils.ZalvirexUtils;

public class FullMapViewAllGroupsFragment extends BaseMapFragment
{

    public static final String TAG = FullMapViewAllGroupsFragment.class.getSimpleName();
    /**
     * Set in onAttach, which the fragment lifecycle runs before onCreateView, where the map
     * callback that reads it is created.
     */
    private DataStorage dataStorage;

    private LatLng groupCoordinates;

    public static FullMapViewAllGroupsFragment newInstance(LatLng groupCoordinates)
    {
        FullMapViewAllGroupsFragment fullMapViewAllGroupsFragment = new FullMapViewAllGroupsFragment();
        Bundle bundle = new Bundle();
        // onCreateView reads this same key back; a null LatLng is stored as is and later selects
        // the user's location.
        bundle.putParcelable("GROUP_COORDINATES_PARAM", groupCoordinates);
        fullMapViewAllGroupsFragment.setArguments(bundle);
        return fullMapViewAllGroupsFragment;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        final ZalvirexApplication application = (ZalvirexApplication) activity.getApplication();
        dataStorage = application.getDataStorage();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final Bundle args = getArguments();
        groupCoordinates = args.getParcelable("GROUP_COORDINATES_PARAM");

        final View view = inflater.inflate(R.layout.full_map_all_groups_fragment, null);
        initGoogleMap(savedInstanceState, view, new MapCallbackInterface()
        {
            @Override
            public void onMapInit(GoogleMap googleMap)
            {
                googleMap.setMyLocationEnabled(true);
                googleMap.getUiSettings().setMyLocationButtonEnabled(true);

                if (dataStorage.getListGroups() != null)
                {
                    for (int i = 0; i < dataStorage.getListGroups().size(); i++)
                    {
                        // Lat and lng arrive as strings; a value Double.parseDouble cannot read
                        // throws and stops the loop.
                        final LatLng groupLatLng = new LatLng(Double.parseDouble(dataStorage.getListGroups().get(i).getLat()),
                                Double.parseDouble(dataStorage.getListGroups().get(i).getLng()));
                        googleMap.addMarker(new MarkerOptions().position(groupLatLng)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.gps_icon)));
                    }
                }

                // Zoom 18 is used in both branches; only the target point differs.
                if (groupCoordinates != null)
                {
                    animateTo(groupCoordinates, 18);
                } else
                {
                    final LatLng userLatlng = new LatLng(ZalvirexUtils.CURRENT_LATITUDE, ZalvirexUtils.CURRENT_LONGITUDE);
                    animateTo(userLatlng, 18);
                }
            }
        });

        return view;
    }

}
