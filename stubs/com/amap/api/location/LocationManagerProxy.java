// Stand-in for the AMap location SDK's LocationManagerProxy: asks Android's LocationManager
// (GPS and network providers) for fixes and hands each on, on the main thread, as an AMapLocation
// with its district from Android's Geocoder (through GeocodeSearch.lookup).
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeSearch;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationManagerProxy {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    private final Context context;
    private final LocationManager manager;
    private final Map<AMapLocationListener, LocationListener> requests = new HashMap<AMapLocationListener, LocationListener>();

    private LocationManagerProxy(Context context) {
        this.context = context.getApplicationContext();
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static LocationManagerProxy getInstance(Context context) {
        return new LocationManagerProxy(context);
    }

    /** provider "lbs" means any source; minTime < 0 asks for a single fix. */
    public void requestLocationData(String provider, long minTime, float minDistance, final AMapLocationListener listener) {
        // The provider argument is never read: GPS and network are always both asked, whatever the
        // caller names, where the SDK's proxy locates through the provider it is given.
        removeUpdates(listener);
        final boolean once = minTime < 0;
        LocationListener request = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (once) {
                    manager.removeUpdates(this);
                }
                deliver(location, listener, this, once);
            }
        };
        requests.put(listener, request);
        try {
            Location last = null;
            for (String p : PROVIDERS) {
                if (!manager.getAllProviders().contains(p)) {
                    continue;
                }
                manager.requestLocationUpdates(p, Math.max(minTime, 0), minDistance, request, Looper.getMainLooper());
                Location known = manager.getLastKnownLocation(p);
                if (known != null && (last == null || known.getTime() > last.getTime())) {
                    last = known;
                }
            }
            if (last != null) {
                request.onLocationChanged(last);
            }
        } catch (SecurityException e) {
            requests.remove(listener);
        }
    }

    private void deliver(final Location location, final AMapLocationListener listener,
                         final LocationListener request, final boolean once) {
        LatLonPoint point = new LatLonPoint(location.getLatitude(), location.getLongitude());
        GeocodeSearch.lookup(context, null, point, 1, new GeocodeSearch.Lookup() {
            @Override
            public void done(List<Address> found) {
                if (requests.get(listener) != request) {
                    return;
                }
                if (once) {
                    requests.remove(listener);
                }
                String district = found == null || found.isEmpty() ? "" : found.get(0).getSubLocality();
                listener.onLocationChanged(new AMapLocation(location, district));
            }
        });
    }

    public void removeUpdates(AMapLocationListener listener) {
        LocationListener request = requests.remove(listener);
        if (request != null) {
            manager.removeUpdates(request);
        }
    }

    public void destory() {
        for (LocationListener request : requests.values()) {
            manager.removeUpdates(request);
        }
        requests.clear();
    }
}
