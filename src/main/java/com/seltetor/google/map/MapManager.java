/*
 * Shows a list of markers on a Google Map held in a SupportMapFragment. Callers first take the
 * fragment from getMapFragment, then pass markers to setUpMapIfNeeded, which requests the map
 * asynchronously. onMapReady then centres the camera on the first marker and adds one marker per
 * entry.
 */
package com.seltetor.google.map;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.MarkerOptions;
import com.seltetor.models.MarkerInfo;

import java.util.List;

public class MapManager extends AppCompatActivity implements OnMapReadyCallback {
    private SupportMapFragment mMapFragment;
    private List<MarkerInfo> markers;
    private Context context;

    public MapManager(Context context) {
        this.context = context;
    }

    /**
     * Each call creates a new fragment and replaces the stored one, so the map is requested on
     * whichever fragment was created last; it must run before setUpMapIfNeeded.
     */
    public SupportMapFragment getMapFragment() {
        mMapFragment = SupportMapFragment.newInstance();
        return mMapFragment;
    }

    public void setUpMapIfNeeded(List<MarkerInfo> list) {
        this.markers = list;
        showGoogleMap();
    }

    private void showGoogleMap() {
        mMapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        if (googleMap != null) {
            try {
                // An empty list skips the camera move and adds no markers, at zoom 13 otherwise.
                if (!markers.isEmpty()) {
                    markers.get(0).getLatlng();
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(markers.get(0).getLatlng(), 13));
                }
                MarkerOptions markerOptions;
                for (MarkerInfo markerInfo : markers) {
                    markerOptions = new MarkerOptions().position(markerInfo.getLatlng())
                            .snippet(markerInfo.getSnippet())
                            .title(markerInfo.getTitle());
                    googleMap.addMarker(markerOptions);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
