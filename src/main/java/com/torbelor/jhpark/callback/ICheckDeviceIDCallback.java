/*
 * Result of a device ID lookup: the ID when permitted, otherwise deny().
 */
package com.torbelor.jhpark.callback;

public interface ICheckDeviceIDCallback {
    void granted(String deviceId);

    void deny();
}
