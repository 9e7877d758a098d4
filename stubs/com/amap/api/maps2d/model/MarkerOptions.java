// Stand-in for the AMap 2D SDK's MarkerOptions: a marker's icon (the map draws nothing, so where
// it goes is not kept).
package com.amap.api.maps2d.model;

public class MarkerOptions {
    private BitmapDescriptor icon;

    public MarkerOptions position(LatLng position) {
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }
}
