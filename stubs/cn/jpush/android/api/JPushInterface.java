// Stand-in for the JPush push service's JPushInterface (cn.jpush.android.api): no push server is
// reachable here, so it only keeps what the app told it (alias, tags, stopped) in public fields
// a test can read, and logs each call.
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class JPushInterface {
    private static final String TAG = "JPushInterface";

    // 当前别名，没有时为null
    public static String alias;
    // 当前标签
    public static Set<String> tags = new HashSet<>();
    // 推送是否已停止
    public static boolean stopped;

    public static void init(Context context) {
        Log.i(TAG, "init");
    }

    public static void setDebugMode(boolean debug) {
        Log.i(TAG, "setDebugMode " + debug);
    }

    public static void resumePush(Context context) {
        stopped = false;
        Log.i(TAG, "resumePush");
    }

    public static void stopPush(Context context) {
        stopped = true;
        Log.i(TAG, "stopPush");
    }

    public static void onResume(Context context) {
        Log.i(TAG, "onResume");
    }

    public static void onPause(Context context) {
        Log.i(TAG, "onPause");
    }

    /**
     * Sets at once with no callback; real JPush works asynchronously and reports through its
     * receiver.
     */
    public static void setAlias(Context context, int sequence, String alias) {
        JPushInterface.alias = alias;
        Log.i(TAG, "setAlias " + sequence + " " + alias);
    }

    public static void setTags(Context context, int sequence, Set<String> tags) {
        JPushInterface.tags = new HashSet<>(tags);
        Log.i(TAG, "setTags " + sequence + " " + tags);
    }

    public static void cleanTags(Context context, int sequence) {
        tags = new HashSet<>();
        Log.i(TAG, "cleanTags " + sequence);
    }

    public static void deleteAlias(Context context, int sequence) {
        alias = null;
        Log.i(TAG, "deleteAlias " + sequence);
    }
}
