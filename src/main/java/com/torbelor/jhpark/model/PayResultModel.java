/*
 * Wraps the raw key-value result of a payment call. All three fields carry @Expose, so
 * GsonUtil.toJson includes them.
 */
package com.torbelor.jhpark.model;

import com.google.gson.annotations.Expose;
import com.torbelor.jhpark.utils.GsonUtil;

import java.util.Map;

/**
 * 支付宝支付结果：resultStatus（9000为成功）、result（JSON文本）和memo
 */
public class PayResultModel {
    @Expose
    private String resultStatus;
    @Expose
    private String result;
    @Expose
    private String memo;

    /**
     * A missing key leaves its field null; a null map throws NullPointerException.
     */
    public PayResultModel(Map<String, String> rawResult) {
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
        memo = rawResult.get("memo");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    /**
     * 解析result，不是JSON时返回null
     */
    public ResultModel getResult() {
        // result is kept as text and parsed again on every call.
        return GsonUtil.fromJson(result, ResultModel.class);
    }
}
