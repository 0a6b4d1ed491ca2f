/*
 * Holder for the address a page wants shown in a map app.
 */
package com.torbelor.jhpark.model;

/**
 * 页面打开地图时传来的参数：{"address":"..."}
 */
public class MapModel {
    private String address;

    public String getAddress() {
        return address;
    }
}
