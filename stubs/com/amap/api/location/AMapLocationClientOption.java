// Stand-in for AMap's location SDK (com.amap.api.location.AMapLocationClientOption): the options
// MainActivity sets. The stand-in client always locates once; only needAddress changes its result.
package com.amap.api.location;

/**
 * AMapLocationMode holds only Hight_Accuracy here, unlike AMap's enum, which also has
 * Battery_Saving and Device_Sensors.
 */
public class AMapLocationClientOption {
    private boolean locationCacheEnable = true;
    private boolean onceLocation = false;
    private boolean needAddress = true;
    private AMapLocationMode locationMode = AMapLocationMode.Hight_Accuracy;

    public AMapLocationClientOption setLocationCacheEnable(boolean locationCacheEnable) {
        this.locationCacheEnable = locationCacheEnable;
        return this;
    }

    public AMapLocationClientOption setOnceLocation(boolean onceLocation) {
        this.onceLocation = onceLocation;
        return this;
    }

    public AMapLocationClientOption setNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
        return this;
    }

    public boolean isNeedAddress() {
        return needAddress;
    }

    public AMapLocationClientOption setLocationMode(AMapLocationMode locationMode) {
        this.locationMode = locationMode;
        return this;
    }

    public enum AMapLocationMode {
        Hight_Accuracy
    }
}
