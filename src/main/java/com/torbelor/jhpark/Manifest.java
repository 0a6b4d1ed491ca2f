/*
 * Holds the custom push-message permission name as a string constant.
 */
package com.torbelor.jhpark;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.torbelor.jhpark.permission.JPUSH_MESSAGE";
    }
}
