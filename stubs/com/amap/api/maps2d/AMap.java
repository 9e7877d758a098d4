// Stand-in for the AMap 2D SDK's AMap: the state of a MapView that draws nothing (camera,
// markers, location source); camera moves and drags are reported to the camera listener.
package com.amap.api.maps2d;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;

import java.util.ArrayList;
import java.util.List;

public class AMap {
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
    private CameraPosition camera = new CameraPosition(new LatLng(39.90923, 116.397428), 10);
    private OnCameraChangeListener cameraListener;
    private LocationSource locationSource;
    boolean myLocationEnabled;
    private boolean active;
    private boolean located;

    AMap() {
    }

    /** Moves the camera; the listener hears of it once the caller's work is done, as with the real map. */
    public void moveCamera(CameraUpdate update) {
        final CameraPosition position = new CameraPosition(update.target, update.zoom);
        camera = position;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraListener != null) {
                    cameraListener.onCameraChange(position);
                    cameraListener.onCameraChangeFinish(position);
                }
            }
        });
    }

    /** A finger drag of dx, dy pixels moves the centre the other way (256-pixel tiles). */
    void drag(float dx, float dy) {
        double degrees = 360 / (256 * Math.pow(2, camera.zoom));
        LatLng t = camera.target;
        camera = new CameraPosition(new LatLng(t.latitude + dy * degrees * Math.cos(Math.toRadians(t.latitude)),
                t.longitude - dx * degrees), camera.zoom);
        if (cameraListener != null) {
            cameraListener.onCameraChange(camera);
        }
    }

    void dragEnd() {
        if (cameraListener != null) {
            cameraListener.onCameraChangeFinish(camera);
        }
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraListener = listener;
    }

    /**
     * Empty: the style is dropped, since nothing is drawn.
     */
    public void setMyLocationStyle(MyLocationStyle style) {
    }

    public void setLocationSource(LocationSource source) {
        locationSource = source;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        setActive(enabled);
    }

    /** Turns the location source on or off; the first fix centres the camera on it. */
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
                if (!located) {
                    located = true;
                    moveCamera(CameraUpdateFactory.newLatLngZoom(
                            new LatLng(location.getLatitude(), location.getLongitude()), camera.zoom));
                }
            }
        });
    }

    /**
     * Returns nothing, where the SDK's addMarker returns the Marker it adds.
     */
    public void addMarker(MarkerOptions options) {
        markers.add(options);
    }

    public void clear() {
        markers.clear();
    }
}
