// Stand-in for the AMap navigation SDK's RouteOverLay: a route's line on an AMap that draws nothing.
package com.amap.api.navi.view;

import com.amap.api.maps.AMap;
import com.amap.api.navi.model.AMapNaviPath;

public class RouteOverLay {
    public RouteOverLay(AMap map, AMapNaviPath path) {
    }

    public void setRouteInfo(AMapNaviPath path) {
    }

    public void addToMap() {
    }

    public void zoomToSpan() {
    }
}
