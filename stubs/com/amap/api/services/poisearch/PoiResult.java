// Stand-in for the AMap search SDK's PoiResult (a type the app's listener names only).
package com.amap.api.services.poisearch;

public class PoiResult {
}
