// Stand-in for the AMap search SDK's PoiSearch; the app only implements its listener and runs no POI search.
package com.amap.api.services.poisearch;

public class PoiSearch {
    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);

        void onPoiItemDetailSearched(PoiItemDetail detail, int rCode);
    }
}
