// Stand-in for the AMap navigation SDK's NaviInfo (a type the app's listeners name only).
package com.amap.api.navi.model;

public class NaviInfo {
}
