// Stand-in for the AMap 2D SDK's UiSettings.
package com.amap.api.maps2d;

public class UiSettings {
    private boolean myLocationButtonEnabled;

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
