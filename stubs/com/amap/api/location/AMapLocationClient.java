// Stand-in for AMap's location SDK (com.amap.api.location.AMapLocationClient). Instead of AMap's
// service it takes the device's last known location from Android's LocationManager (GPS, then
// network), reverse-geocodes it with android.location.Geocoder and reports it once to the listener
// on the main thread; the listener gets null when there is no fix.
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;

/**
 * Each startLocation call reports one fix even when setOnceLocation(false) was set, whereas AMap's
 * client then keeps reporting fixes at an interval until it is stopped; onDestroy drops a posted
 * task that has not yet run and clears the listener.
 */
public class AMapLocationClient {
    private Context context;
    private Geocoder geocoder;
    private AMapLocationListener listener;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private Handler handler = new Handler(Looper.getMainLooper());

    public AMapLocationClient(Context context) {
        this.context = context;
        this.geocoder = new Geocoder(context);
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void startLocation() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                AMapLocation location = locate();
                if (listener != null) {
                    listener.onLocationChanged(location);
                }
            }
        });
    }

    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        listener = null;
    }

    private AMapLocation locate() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location last;
        try {
            last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (last == null) {
                last = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (SecurityException e) {
            // 没有定位权限：当作无定位结果
            last = null;
        }
        if (last == null) {
            return null;
        }
        AMapLocation location = new AMapLocation(last);
        if (option.isNeedAddress()) {
            location.setAddress(address(last));
        }
        return location;
    }

    // 逆地理编码：第一个结果的各行地址连在一起，查不到时为空串
    private String address(Location location) {
        try {
            List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses == null || addresses.isEmpty()) {
                return "";
            }
            Address address = addresses.get(0);
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                builder.append(address.getAddressLine(i));
            }
            return builder.toString();
        } catch (IOException e) {
            return "";
        }
    }
}
