/*
 * Receives one string reply for a bridge message.
 */
package com.torbelor.jhpark.view.jsbridge;

public interface CallBackFunction {
    void onCallBack(String data);
}
