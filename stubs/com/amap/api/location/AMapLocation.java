// Stand-in for AMap's location SDK (com.amap.api.location.AMapLocation): a location fix with its
// reverse-geocoded address, as reported by the AMapLocationClient stand-in.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    private String address = "";

    public AMapLocation(Location location) {
        super(location);
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
