// Stand-in for the AMap 3D SDK's AMap: the state of a MapView that draws nothing (camera,
// route lines, my-location layer) and its map-loaded listener.
package com.amap.api.maps;

import android.location.Location;

import com.amap.api.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class AMap {
    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    private final List<List<LatLng>> polylines = new ArrayList<List<LatLng>>();
    private LatLng target = new LatLng(39.90923, 116.397428);
    private float zoom = 10;
    private OnMapLoadedListener loadedListener;
    private LocationSource locationSource;
    private Location myLocation;
    boolean myLocationEnabled;
    private boolean active;

    AMap() {
    }

    public void moveCamera(CameraUpdate update) {
        target = update.target;
        zoom = update.zoom;
    }

    public void setOnMapLoadedListener(OnMapLoadedListener listener) {
        loadedListener = listener;
    }

    void loaded() {
        if (loadedListener != null) {
            loadedListener.onMapLoaded();
        }
    }

    public void setLocationSource(LocationSource source) {
        locationSource = source;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        setActive(enabled);
    }

    void setActive(boolean on) {
        if (locationSource == null || on == active) {
            return;
        }
        active = on;
        if (!on) {
            locationSource.deactivate();
            return;
        }
        locationSource.activate(new LocationSource.OnLocationChangedListener() {
            @Override
            public void onLocationChanged(Location location) {
                myLocation = location;
            }
        });
    }

    /** A line through the points, such as a route that RouteOverLay adds. */
    public void addPolyline(List<LatLng> points) {
        polylines.add(points);
    }
}
