// Stand-in for the AMap 2D SDK's BitmapDescriptorFactory.
package com.amap.api.maps2d.model;

public final class BitmapDescriptorFactory {
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
