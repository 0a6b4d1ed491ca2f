/*
 * Holds payment request and signing fields. Only id, appid, BindTableID, payWay and type carry
 * @Expose, so a Gson that requires the annotation serializes just these five and drops the rest.
 */
package com.torbelor.jhpark.model;

import com.google.gson.annotations.Expose;

import java.util.Map;

public class PayModel {
 @Expose
    public String id;
    @Expose
public String appid;

    public String prepayid;
    public String partnerid;
    public String body;
    public String noncestr;
    public String timestamp;
    public String sign;
    public String subject;

    public String totalPrice;
    public String BindTableName;
     @Expose
     public String BindTableID;
      @Expose
       public int payWay;
        @Expose
         public String type;
         public Map<String, String> result;
         public String aliSign;
}
