// Stand-in for the AMap search SDK's GeocodeSearch: hands on to Android's Geocoder off the main
// thread and answers on the main thread (rCode 0 = success, 27 = no geocoding service / I/O error).
package com.amap.api.services.geocoder;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GeocodeSearch {
    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }

    /** Hears, on the main thread, the addresses a lookup found (maybe none), or null when it failed. */
    public interface Lookup {
        void done(List<Address> addresses);
    }

    private static Geocoder geocoder;
    private static Context geocoderContext;
    private final Context context;
    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
        this.context = context;
    }

    /** The one Geocoder behind all the AMap stand-ins (a test may give it results through Robolectric). */
    public static synchronized Geocoder getGeocoder(Context context) throws IOException {
        if (!Geocoder.isPresent()) {
            throw new IOException("no geocoding service");
        }
        if (geocoderContext != context.getApplicationContext()) {
            geocoderContext = context.getApplicationContext();
            geocoder = new Geocoder(geocoderContext, Locale.CHINA);
        }
        return geocoder;
    }

    /** Looks up addresses by name, or near point when name is null, off the main thread. */
    public static void lookup(final Context context, final String name, final LatLonPoint point,
                              final int max, final Lookup lookup) {
        final Geocoder g;
        try {
            g = getGeocoder(context); // taken now: a lookup still running later must not swap the shared Geocoder
        } catch (IOException e) {
            answer(lookup, null);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        Geocoder.GeocodeListener answer = new Geocoder.GeocodeListener() {
                            @Override
                            public void onGeocode(List<Address> addresses) {
                                answer(lookup, addresses);
                            }

                            @Override
                            public void onError(String message) {
                                answer(lookup, null);
                            }
                        };
                        if (name != null) {
                            g.getFromLocationName(name, max, answer);
                        } else {
                            g.getFromLocation(point.getLatitude(), point.getLongitude(), max, answer);
                        }
                    } else {
                        answer(lookup, name != null ? g.getFromLocationName(name, max)
                                : g.getFromLocation(point.getLatitude(), point.getLongitude(), max));
                    }
                } catch (Exception e) {
                    answer(lookup, null);
                }
            }
        }).start();
    }

    private static void answer(final Lookup lookup, final List<Address> addresses) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                lookup.done(addresses);
            }
        });
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    /** Address of a point (reverse geocoding). */
    public void getFromLocationAsyn(RegeocodeQuery query) {
        lookup(context, null, query.point, 1, new Lookup() {
            @Override
            public void done(List<Address> found) {
                if (listener == null) {
                    return;
                }
                if (found == null) {
                    listener.onRegeocodeSearched(null, 27);
                } else {
                    listener.onRegeocodeSearched(new RegeocodeResult(
                            found.isEmpty() ? null : new RegeocodeAddress(found.get(0))), 0);
                }
            }
        });
    }

    /** Points for an address (geocoding). */
    public void getFromLocationNameAsyn(GeocodeQuery query) {
        lookup(context, query.name, null, 10, new Lookup() {
            @Override
            public void done(List<Address> found) {
                if (listener == null) {
                    return;
                }
                if (found == null) {
                    listener.onGeocodeSearched(null, 27);
                    return;
                }
                List<GeocodeAddress> addresses = new ArrayList<GeocodeAddress>();
                for (Address a : found) {
                    if (a.hasLatitude() && a.hasLongitude()) {
                        addresses.add(new GeocodeAddress(new LatLonPoint(a.getLatitude(), a.getLongitude())));
                    }
                }
                listener.onGeocodeSearched(new GeocodeResult(addresses), 0);
            }
        });
    }
}
