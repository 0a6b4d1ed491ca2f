// Stand-in for AMap's location SDK (com.amap.api.location.AMapLocationListener): receives the
// result of AMapLocationClient.startLocation (null when there is no fix).
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation aMapLocation);
}
