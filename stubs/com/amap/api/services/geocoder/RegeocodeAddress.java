// Stand-in for the AMap search SDK's RegeocodeAddress, read from an android.location.Address
// (missing parts are "").
package com.amap.api.services.geocoder;

import android.location.Address;

/**
 * Holds only these four fields; the AMap SDK class also gives township, street number, roads and
 * nearby POIs.
 */
public class RegeocodeAddress {
    private final String province;
    private final String city;
    private final String district;
    private final String formatAddress;

    RegeocodeAddress(Address a) {
        province = text(a.getAdminArea());
        city = text(a.getLocality());
        district = text(a.getSubLocality());
        formatAddress = a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0)
                : province + city + district + text(a.getThoroughfare()) + text(a.getFeatureName());
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }

    public String getFormatAddress() {
        return formatAddress;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }
}
