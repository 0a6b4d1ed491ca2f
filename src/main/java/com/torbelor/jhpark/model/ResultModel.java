/*
 * Maps the Alipay app-pay result: the trade response object plus its sign and sign type, with
 * every field marked @Expose. The JSON key must be exactly alipay_trade_app_pay_response, because
 * the field name is used as it stands.
 */
package com.torbelor.jhpark.model;

import com.google.gson.annotations.Expose;

public class ResultModel {
    @Expose
    public    PayReponse alipay_trade_app_pay_response;
    @Expose
    public String sign;
    @Expose
    public String sign_type;
    public class PayReponse{
        @Expose
        public String code;
        @Expose
        public String msg;
        @Expose
        public String app_id;
        @Expose
        public String out_trade_no;
        @Expose
        public String trade_no;
        @Expose
        public String total_amount;
        @Expose
        public String seller_id;
        @Expose
        public String charset;
        @Expose
        public String timestamp;
        @Expose
        public String totalPrice;
        @Expose
        public String bindTableName;
        @Expose
        public String bindTableID;
        @Expose
        public int payWay;
        @Expose
        public String type;
    }
}
