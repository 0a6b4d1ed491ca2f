/*
 * Describes one message passed between page script and native code: an action name, resolve and
 * reject strings, and callback data. These four fields carry @Expose, so a Gson instance that
 * requires the annotation serializes them.
 */
package com.torbelor.jhpark.model;

import com.google.gson.annotations.Expose;

public class BridgeMessageModel {

    @Expose
    private String action;
    @Expose
    private String resolve;
    @Expose
    private String reject;
    @Expose
    private Object callbackData;

    private Object data;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public String getResolve() {
        return resolve;
    }

    public void setResolve(String resolve) {
        this.resolve = resolve;
    }

    public String getReject() {
        return reject;
    }

    public void setReject(String reject) {
        this.reject = reject;
    }

    public Object getCallbackData() {
        return callbackData;
    }

    public void setCallbackData(Object callbackData) {
        this.callbackData = callbackData;
    }
}
