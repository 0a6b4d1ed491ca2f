/*
 * Process-wide record of live activities. BaseActivity adds itself in onCreate and removes itself
 * in onDestroy. AppExit finishes every entry and then kills the process.
 */
package com.torbelor.jhpark.app;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Stack;

/**
 * 页面管理：记录打开的页面，退出时全部关闭并结束进程
 */
public class AppManager {
    private static final AppManager instance = new AppManager();
    private final Stack<Activity> activities = new Stack<>();

    public static AppManager getInstance() {
        return instance;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    public void AppExit(Context context) {
        // Loops over a snapshot, so removeActivity calls cannot change the stack while it is being
        // walked.
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
        activities.clear();
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
