/*
 * Immutable pair of the action name the page asked for and the data to send back to it; data may
 * be any object.
 */
package com.torbelor.jhpark.model;

/**
 * 异步回调结果：action为页面请求的方法名，data为回传页面的数据
 */
public class ResolveCallbackModel {
    private String action;
    private Object data;

    public ResolveCallbackModel(String action, Object data) {
        this.action = action;
        this.data = data;
    }

    public String getAction() {
        return action;
    }

    public Object getData() {
        return data;
    }
}
