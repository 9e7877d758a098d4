// Stand-in for the AMap 2D SDK's UiSettings: a map that draws nothing shows no buttons.
package com.amap.api.maps2d;

public class UiSettings {
    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
