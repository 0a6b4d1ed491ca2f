/*
 * Callback class with an empty granted(), so callers override only what they need.
 */
package com.torbelor.jhpark.callback;

/**
 * 权限检查回调：全部权限已授予时调用granted()
 */
public class CheckPermissionCallback {

    public void granted() {
    }
}
