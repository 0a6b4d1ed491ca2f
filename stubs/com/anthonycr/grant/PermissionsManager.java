/*
 * Stand-in for the runtime-permission helper library com.anthonycr.grant, which no registry serves,
 * over Android's runtime permissions. What is granted answers onGranted at once; a name the manifest
 * doesn't request counts as granted (the system has nothing to ask); the rest is asked with
 * Activity.requestPermissions and answered when notifyPermissionsChange brings the result.
 */
package com.anthonycr.grant;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class PermissionsManager {
    private static final PermissionsManager instance = new PermissionsManager();
    private final List<Pending> pendingActions = new ArrayList<>();

    public static PermissionsManager getInstance() {
        return instance;
    }

    public synchronized void requestPermissionsIfNecessaryForResult(Activity activity, String[] permissions,
                                                                    PermissionsResultAction action) {
        Set<String> missing = missing(activity, permissions);
        if (missing.isEmpty()) {
            action.onGranted();
            return;
        }
        pendingActions.add(new Pending(missing, action));
        // Activity.requestPermissions and checkSelfPermission exist only from API 23; the grant
        // library goes through ActivityCompat, which also runs below it.
        activity.requestPermissions(missing.toArray(new String[0]), 1);
    }

    public boolean hasAllPermissions(Context context, String[] permissions) {
        return missing(context, permissions).isEmpty();
    }

    public synchronized void notifyPermissionsChange(String[] permissions, int[] results) {
        Iterator<Pending> iterator = new ArrayList<>(pendingActions).iterator();
        while (iterator.hasNext()) {
            Pending pending = iterator.next();
            for (int i = 0; i < permissions.length && i < results.length; i++) {
                if (!pending.permissions.contains(permissions[i])) {
                    continue;
                }
                if (results[i] == PackageManager.PERMISSION_GRANTED) {
                    pending.permissions.remove(permissions[i]);
                } else {
                    pendingActions.remove(pending);
                    pending.action.onDenied(permissions[i]);
                    break;
                }
            }
            if (pending.permissions.isEmpty() && pendingActions.remove(pending)) {
                pending.action.onGranted();
            }
        }
    }

    private static Set<String> missing(Context context, String[] permissions) {
        Set<String> missing = new HashSet<>();
        List<String> requested = requested(context);
        for (String permission : permissions) {
            if (requested.contains(permission)
                    && context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }

    private static List<String> requested(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_PERMISSIONS);
            return info.requestedPermissions == null ? new ArrayList<String>() : Arrays.asList(info.requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            return new ArrayList<>();
        }
    }

    private static class Pending {
        private final Set<String> permissions;
        private final PermissionsResultAction action;

        Pending(Set<String> permissions, PermissionsResultAction action) {
            this.permissions = permissions;
            this.action = action;
        }
    }
}
