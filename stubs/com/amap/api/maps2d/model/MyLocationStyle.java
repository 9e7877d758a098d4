// Stand-in for the AMap 2D SDK's MyLocationStyle: how the my-location dot's circle would look.
package com.amap.api.maps2d.model;

public class MyLocationStyle {
    private int strokeColor;
    private int radiusFillColor;
    private float strokeWidth;

    public MyLocationStyle strokeColor(int color) {
        strokeColor = color;
        return this;
    }

    public MyLocationStyle radiusFillColor(int color) {
        radiusFillColor = color;
        return this;
    }

    public MyLocationStyle strokeWidth(float width) {
        strokeWidth = width;
        return this;
    }
}
