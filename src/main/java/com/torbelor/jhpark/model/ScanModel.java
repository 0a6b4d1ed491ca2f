/*
 * Holds the type and ID of a scanned code. The accessors are named Id while the field is ID, and
 * Gson uses the field name, so the JSON key stays ID.
 */
package com.torbelor.jhpark.model;

import com.google.gson.annotations.Expose;

public class ScanModel {

    /**
     * {"type":"Car","ID":"P000000000000"}
     */
@Expose
    private String type;
    @Expose
    private String ID;

    public ScanModel() {
    }

    /**
     * Leaves type null.
     */
    public ScanModel(String id) {
        ID = id;
    }

    public ScanModel(String type, String id) {
        this.type = type;
        ID = id;
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return ID;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setId(String id) {
        ID = id;
    }
}
