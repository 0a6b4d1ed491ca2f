/*
 * Handles JPush broadcasts in three ways, chosen by the intent action. A received notification
 * raises a persisted counter and shows it as the launcher badge. A custom message is turned into a
 * local system notification titled with the app's label. An opened notification starts
 * MainActivity in a new task, carrying the push extras plus flag=1. Actions other than these three
 * are ignored.
 */
package com.torbelor.jhpark.receiver;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.torbelor.jhpark.R;
import com.torbelor.jhpark.activity.MainActivity;
import com.torbelor.jhpark.utils.SpUtil;

import java.util.Date;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

public class JpushReceiver extends BroadcastReceiver {

    /**
     * Fixed channel id that every custom-message notification on Android 8.0+ is posted to;
     * CHANNEL_NAME is the label the system settings show for that channel.
     */
    public static final String CHANNEL_ID = "channel_1";
    public static final String CHANNEL_NAME = "channel_name_1";

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();

        // The action is matched against JPush's broadcast action strings, and only the first match
        // runs.
        if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {

            Log.i("", "收到了通知");
            Log.i("", "extra==NOTIFICATION");
            Log.i("", "extra==" + bundle.getString("cn.jpush.android.EXTRA"));
            //让应用图标显示数字
            int number = SpUtil.getInt("num");
            // Each received notification adds one to the stored count, and the badge shows the new
            // total (for example, 2 stored becomes 3); nothing in this receiver lowers it.
            number++;
            SpUtil.setInt("num", number);
            ShortcutBadger.applyCount(context, number);
        } else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
            // Custom messages carry their text under the MESSAGE key, and receivingNotification
            // builds the visible notification from that text.
            Log.i("", "[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString("cn.jpush.android.MESSAGE"));
            Log.i("", "extra==MESSAGE");
            Log.i("", "extra==" + bundle.getString("cn.jpush.android.EXTRA"));
            //设置通知
            receivingNotification(context, bundle);
        } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {

            bundle.getString("cn.jpush.android.MESSAGE");
            bundle.getString("cn.jpush.android.EXTRA");
            // isRunning matches by substring of the process name.
            if (isRunning(context, "com.torbelor.oa")) {
                // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a receiver
                // context rather than from an activity.
                Intent mainIntent = new Intent(context, MainActivity.class);
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                bundle.putInt("flag", 1);
                mainIntent.putExtras(bundle);
                context.startActivity(mainIntent);
            } else {
                Intent mainIntent = new Intent(context, MainActivity.class);
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                bundle.putInt("flag", 1);
                mainIntent.putExtras(bundle);
                context.startActivity(mainIntent);
            }
        }
    }

    /**
     * Posts one notification per call, with the message as text and the app label as title;
     * tapping it opens MainActivity with the push bundle as extras. API 26+ must go through a
     * channel, while older versions use the compat builder.
     */
    private void receivingNotification(Context context, Bundle bundle) {
        String message = bundle.getString("cn.jpush.android.MESSAGE");
        bundle.getString("cn.jpush.android.EXTRA");
        /*********************8.0版本的通知处理***********************/
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // IMPORTANCE_HIGH only takes effect when the channel is first created; later calls
            // with the same id keep the existing channel's importance.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            //先建Channel
            notificationManager.createNotificationChannel(channel);
            Notification.Builder builder = new Notification.Builder(context, CHANNEL_ID);
            //内容
            builder.setContentText(message)
                    .setSmallIcon(R.drawable.icon);
            String appName = getApplicationName(context);
            //标题
            builder.setContentTitle(appName);
            // Vibration and lights use the system defaults; no sound default is requested here.
            builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
            builder.setAutoCancel(true);
            builder.setSmallIcon(R.drawable.icon);
            Intent i = new Intent(context, MainActivity.class);
            i.putExtras(bundle);
            // Casting the millisecond time to int keeps only the low 32 bits, so each notification
            // gets an id that almost never repeats and does not replace an earlier one. It may be
            // negative. As the request code it also gives each notification its own PendingIntent
            // and extras.
            int notifyId = (int) new Date().getTime();
            // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent that has the
            // same request code and intent.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, notifyId, i, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);
            Notification notification = builder.build();
            notificationManager.notify(notifyId, notification);
        } else {
            // Below API 26 no channel exists, so this builder takes only the context.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setContentText(message)
                    .setSmallIcon(R.drawable.icon);
            String appName = getApplicationName(context);
            //标题
            builder.setContentTitle(appName);
            builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
            builder.setAutoCancel(true);
            builder.setSmallIcon(R.drawable.icon);
            Intent i = new Intent(context, MainActivity.class);
            i.putExtras(bundle);
            int notifyId = (int) new Date().getTime();
            PendingIntent pendingIntent = PendingIntent.getActivity(context, notifyId, i, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);
            Notification notification = builder.build();
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(notifyId, notification);
        }
    }

    /**
     * Returns the app's user-visible label; if the package lookup fails, it returns an empty
     * string and the notification gets an empty title.
     */
    private String getApplicationName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String applicationName;
        try {
            applicationName = packageManager.getApplicationLabel(
                    packageManager.getApplicationInfo(context.getPackageName(), 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            applicationName = "";
        }
        return applicationName;
    }

    /**
     * Reports true as soon as any running process name contains the given text, so
     * "com.torbelor.oa" also matches "com.torbelor.oa:push".
     */
    public boolean isRunning(Context context, String process) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo info : runningAppProcesses) {
            if (info.processName.indexOf(process) > -1) {
                return true;
            }
        }
        return false;
    }

}
