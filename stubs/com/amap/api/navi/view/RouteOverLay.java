// Stand-in for the AMap navigation SDK's RouteOverLay: puts a route's line on an AMap and
// fits the camera to it.
package com.amap.api.navi.view;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.navi.model.AMapNaviPath;
import com.amap.api.navi.model.NaviLatLng;

import java.util.ArrayList;
import java.util.List;

public class RouteOverLay {
    private final AMap map;
    private AMapNaviPath path;

    public RouteOverLay(AMap map, AMapNaviPath path) {
        this.map = map;
        this.path = path;
    }

    public void setRouteInfo(AMapNaviPath path) {
        this.path = path;
    }

    public void addToMap() {
        if (path == null) {
            return;
        }
        List<LatLng> points = new ArrayList<LatLng>();
        for (NaviLatLng p : path.getCoordList()) {
            points.add(new LatLng(p.getLatitude(), p.getLongitude()));
        }
        map.addPolyline(points);
    }

    /** Centres the camera on the route at the largest zoom (up to 17) that holds it in 256 pixels. */
    public void zoomToSpan() {
        if (path == null) {
            return;
        }
        double minLat = 90, maxLat = -90, minLng = 180, maxLng = -180;
        for (NaviLatLng p : path.getCoordList()) {
            minLat = Math.min(minLat, p.getLatitude());
            maxLat = Math.max(maxLat, p.getLatitude());
            minLng = Math.min(minLng, p.getLongitude());
            maxLng = Math.max(maxLng, p.getLongitude());
        }
        double span = Math.max(maxLat - minLat, maxLng - minLng);
        float zoom = span <= 0 ? 17 : (float) Math.min(17, Math.floor(Math.log(360 / span) / Math.log(2)));
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                new LatLng((minLat + maxLat) / 2, (minLng + maxLng) / 2), zoom));
    }
}
