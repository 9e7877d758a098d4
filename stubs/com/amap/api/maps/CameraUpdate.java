// Stand-in for the AMap 3D SDK's CameraUpdate: a camera move, which the map that draws nothing ignores.
package com.amap.api.maps;

public final class CameraUpdate {
}
