// Stand-in for the AMap navigation SDK's AMapNavi: no routing engine; a drive route is the
// straight line through the given points, its length computed from their coordinates.
package com.amap.api.navi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.navi.model.AMapNaviPath;
import com.amap.api.navi.model.NaviLatLng;

import java.util.ArrayList;
import java.util.List;

public class AMapNavi {
    public static final int DrivingDefault = 0;
    public static final int GPSNaviMode = 1;
    public static final int EmulatorNaviMode = 2;
    private static AMapNavi instance;
    private static Context instanceContext;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AMapNaviListener> listeners = new ArrayList<AMapNaviListener>();
    private AMapNaviPath path;

    public static AMapNavi getInstance(Context context) {
        if (instance == null || instanceContext != context.getApplicationContext()) {
            instance = new AMapNavi();
            instanceContext = context.getApplicationContext();
        }
        return instance;
    }

    public void setAMapNaviListener(AMapNaviListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeAMapNaviListener(AMapNaviListener listener) {
        listeners.remove(listener);
    }

    /** Starts route planning; false when a start or end point is missing. Listeners hear the result later. */
    public boolean calculateDriveRoute(List<NaviLatLng> from, List<NaviLatLng> to, List<NaviLatLng> wayPoints, int strategy) {
        // The strategy is never read, and the route is a straight line rather than one along
        // roads, so its length is never longer than a driven one would be.
        if (from == null || from.isEmpty() || to == null || to.isEmpty()) {
            return false;
        }
        List<NaviLatLng> points = new ArrayList<NaviLatLng>();
        points.add(from.get(0));
        if (wayPoints != null) {
            points.addAll(wayPoints);
        }
        points.add(to.get(0));
        double length = 0;
        for (int i = 1; i < points.size(); i++) {
            length += distance(points.get(i - 1), points.get(i));
        }
        path = new AMapNaviPath((int) Math.round(length));
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (AMapNaviListener l : new ArrayList<AMapNaviListener>(listeners)) {
                    l.onCalculateRouteSuccess();
                }
            }
        });
        return true;
    }

    /** Great-circle distance in metres. */
    private static double distance(NaviLatLng a, NaviLatLng b) {
        double lat1 = Math.toRadians(a.getLatitude());
        double lat2 = Math.toRadians(b.getLatitude());
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(b.getLongitude() - a.getLongitude());
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    public AMapNaviPath getNaviPath() {
        return path;
    }

    /** Starts guidance along the calculated route and announces its length. */
    public boolean startNavi(int type) {
        // Only announces the start: no location or guidance updates follow, and GPS and emulator
        // modes act alike, where the SDK goes on to report progress along the route.
        if (path == null) {
            return false;
        }
        int metres = path.getAllLength();
        String length = metres < 1000 ? metres + "米" : metres / 100 / 10.0 + "公里";
        for (AMapNaviListener l : new ArrayList<AMapNaviListener>(listeners)) {
            l.onStartNavi(type);
            l.onGetNavigationText(1, "开始导航，全程约" + length);
        }
        return true;
    }

    public void destroy() {
        listeners.clear();
        path = null;
        if (instance == this) {
            instance = null;
        }
    }
}
