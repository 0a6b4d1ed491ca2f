/*
 * Thin wrapper over android.util.Log with one fixed tag; getLogger always returns the same
 * instance.
 */
package com.torbelor.jhpark.utils;

import android.util.Log;

public class Logger {
    private static final String TAG = "jhpark";
    private static final Logger logger = new Logger();

    public static Logger getLogger() {
        return logger;
    }

    public void i(String message) {
        Log.i(TAG, message);
    }

    public void e(String message) {
        Log.e(TAG, message);
    }
}
