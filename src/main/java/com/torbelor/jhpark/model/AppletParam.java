/*
 * Carries a path and an appid together as one parameter object.
 */
package com.torbelor.jhpark.model;

public class AppletParam {

    public String path;
    public String appid;

}
