// Stand-in for the AMap 2D SDK's MyLocationStyle: how the my-location dot's circle would look
// on a map that draws nothing.
package com.amap.api.maps2d.model;

public class MyLocationStyle {
    /**
     * Every style setting here is dropped, and only this is returned.
     */
    public MyLocationStyle strokeColor(int color) {
        return this;
    }

    public MyLocationStyle radiusFillColor(int color) {
        return this;
    }

    public MyLocationStyle strokeWidth(float width) {
        return this;
    }
}
