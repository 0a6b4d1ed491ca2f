/*
 * Request outcome callbacks: a parsed result, an error message, and completion.
 */
package com.torbelor.jhpark.callback;

public interface IRequestCallback<T> {
    void requestSuccess(T t);

    void requestError(String message);

    void requestComplete();
}
