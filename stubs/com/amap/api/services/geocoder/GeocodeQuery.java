// Stand-in for the AMap search SDK's GeocodeQuery: an address name (the city is not
// passed on: Geocoder takes none).
package com.amap.api.services.geocoder;

public class GeocodeQuery {
    final String name;

    public GeocodeQuery(String name, String city) {
        this.name = name;
    }
}
