// Stand-in for the AMap 3D SDK's LatLng: a point for the map that draws nothing.
package com.amap.api.maps.model;

public class LatLng {
    /**
     * The coordinates are dropped, where the SDK's LatLng keeps them.
     */
    public LatLng(double latitude, double longitude) {
    }
}
