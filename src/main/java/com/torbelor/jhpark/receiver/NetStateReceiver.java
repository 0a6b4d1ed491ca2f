/*
 * Reacts to connectivity broadcasts by checking the mobile and Wi-Fi networks. When neither is
 * connected, it shows a short toast asking the user to open a network connection, but only while
 * the app is in the foreground. When either is connected, it posts a refresh event on Rxbus.
 */
package com.torbelor.jhpark.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.torbelor.jhpark.utils.CommonUtil;
import com.torbelor.jhpark.utils.Rxbus;

public class NetStateReceiver extends BroadcastReceiver {

    @Override

    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // devices without a given network type return null for it
        if ((mobNetInfo == null || !mobNetInfo.isConnected()) && (wifiNetInfo == null || !wifiNetInfo.isConnected())) {
            boolean appForeground = CommonUtil.isAppForeground(context);
            if (appForeground) {
                Toast.makeText(context, "请打开网络链接", Toast.LENGTH_SHORT).show();
            }

        } else {
            // Posted with code 4628 on every broadcast that finds a connection, so subscribers may
            // receive it several times in a row.
            Rxbus.getInstance().post(4628, "refresh");
        }
    }
}
