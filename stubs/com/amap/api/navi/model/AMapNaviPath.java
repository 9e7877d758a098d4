// Stand-in for the AMap navigation SDK's AMapNaviPath: the route's length in metres.
package com.amap.api.navi.model;

public class AMapNaviPath {
    private final int length;

    public AMapNaviPath(int length) {
        this.length = length;
    }

    public int getAllLength() {
        return length;
    }
}
