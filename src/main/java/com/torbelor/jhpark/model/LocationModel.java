/*
 * Bundles an address, coordinates and a device ID into one object with every field marked @Expose.
 * Gson uses the capitalised field names as JSON keys unless a naming policy says otherwise, so
 * renaming a field changes the JSON.
 */
package com.torbelor.jhpark.model;

import com.google.gson.annotations.Expose;

public class LocationModel {
    @Expose
    private String Address;
    @Expose
    private double Longitude;
    @Expose
    private double Latitude;
    @Expose
    private  String DeviceID;

    /**
     * Longitude comes before latitude; both are double, so swapping them still compiles.
     */
    public LocationModel(String address, double longitude, double latitude, String deviceId) {
        this.Address = address;
        this.Longitude = longitude;
        this.Latitude = latitude;
        this.DeviceID = deviceId;
    }

    public String getAddress() {
        return Address;
    }

    public void setAddress(String address) {
        Address = address;
    }

    public double getLongitude() {
        return Longitude;
    }

    public void setLongitude(double longitude) {
        Longitude = longitude;
    }

    public double getLatitude() {
        return Latitude;
    }

    public void setLatitude(double latitude) {
        Latitude = latitude;
    }

    public String getDeviceID() {
        return DeviceID;
    }

    public void setDeviceID(String deviceId) {
        DeviceID = deviceId;
    }
}
