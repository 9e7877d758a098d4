// Stand-in for the AMap search SDK's checked AMapException.
package com.amap.api.services.core;

public class AMapException extends Exception {
}
