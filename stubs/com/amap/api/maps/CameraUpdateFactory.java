// Stand-in for the AMap 3D SDK's CameraUpdateFactory.
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

public final class CameraUpdateFactory {
    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        // Both arguments are dropped, so the update carries nothing.
        return new CameraUpdate();
    }
}
