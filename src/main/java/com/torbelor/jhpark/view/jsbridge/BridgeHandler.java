/*
 * Handles one page message's data and may reply through the callback.
 */
package com.torbelor.jhpark.view.jsbridge;

public interface BridgeHandler {
    void handler(String data, CallBackFunction function);
}
