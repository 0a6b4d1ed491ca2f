/*
 * Stand-in for the xUtils HTTP library (com.lidroid.xutils), which no registry serves: a response.
 */
package com.lidroid.xutils.http;

public class ResponseInfo<T> {
    public final T result;

    public ResponseInfo(T result) {
        this.result = result;
    }
}
