/*
 * Keeps the activity's content view as tall as the window's visible area, so content above a soft
 * keyboard stays reachable. The static entry point builds an instance that registers a
 * global-layout listener on android.R.id.content, and that listener keeps the instance alive. On
 * each layout pass the visible height is recomputed; if it changed, it is written to the content
 * view's layout params and a new layout is requested.
 */
package com.torbelor.jhpark.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

public class AndroidBug5497Workaround {
    private View mViewObserved;//需要监听的view
    /**
     * Height last applied; it starts at 0, so the first layout pass always sets an explicit
     * height.
     */
    private int usableHeightPrevious;
    private ViewGroup.LayoutParams frameLayoutParams;
    private Activity activity;
    private int statusBarHeight;
    /**
     * 让内容视图高度随可见区域变化
     */
    public static void assistActivity(Activity activity) {

        new AndroidBug5497Workaround(activity);
    }

    private AndroidBug5497Workaround(Activity activity) {
        //获取statusBar高度
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        statusBarHeight = activity.getResources().getDimensionPixelSize(resourceId);
        mViewObserved = activity.findViewById(android.R.id.content);
        mViewObserved.getViewTreeObserver().
                addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                resetLayoutByUsableHeight(computeUsableHeight());
                            }
                        });
        // Stored after the listener is registered, which works because the callback only runs on a
        // later layout pass, after the constructor has returned.
        frameLayoutParams = mViewObserved.getLayoutParams();
    }

    private void resetLayoutByUsableHeight(int usableHeightSansKeyboard) {
        // Skipping unchanged heights keeps requestLayout from triggering another layout pass and
        // looping.
        if (usableHeightSansKeyboard != usableHeightPrevious) {
            frameLayoutParams.height = usableHeightSansKeyboard;
            mViewObserved.requestLayout();
            usableHeightPrevious = usableHeightSansKeyboard;
        }
    }

    /**
     * 获取可用高度
     */
    private int computeUsableHeight() {
        Rect r = new Rect();
        mViewObserved.getWindowVisibleDisplayFrame(r);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Adds the status bar back because the visible frame begins below it; for example, top
            // 75 and bottom 700 with the keyboard up give 625 + 75 = 700.
            return (r.bottom - r.top)+ statusBarHeight;
        } else {
            return (r.bottom - r.top);
        }
    }


}
