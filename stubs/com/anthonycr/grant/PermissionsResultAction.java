/*
 * Stand-in for the runtime-permission helper library com.anthonycr.grant, which no registry serves:
 * the answer to one permission request.
 */
package com.anthonycr.grant;

public abstract class PermissionsResultAction {

    public abstract void onGranted();

    public abstract void onDenied(String permission);
}
