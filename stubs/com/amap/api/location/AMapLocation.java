// Stand-in for the AMap location SDK's AMapLocation: an android.location.Location fix
// with the district that Android's Geocoder gave for it ("" when none).
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    private final String district;

    public AMapLocation(Location location, String district) {
        super(location);
        this.district = district == null ? "" : district;
    }

    public String getDistrict() {
        return district;
    }
}
