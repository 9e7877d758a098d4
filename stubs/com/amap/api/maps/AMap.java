// Stand-in for the AMap 3D SDK's AMap: a map that draws nothing; it turns its location source on
// and off with the my-location layer and reports itself loaded to the listener.
package com.amap.api.maps;

public class AMap {
    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    private OnMapLoadedListener loadedListener;
    private LocationSource locationSource;
    boolean myLocationEnabled;
    private boolean active;

    AMap() {
    }

    public void moveCamera(CameraUpdate update) {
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
        // Passes null where the SDK passes the listener the source is to report fixes to, so fixes
        // have nowhere to go here.
        locationSource.activate(null);
    }
}
