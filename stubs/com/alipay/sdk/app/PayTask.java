// Stand-in for Alipay's PayTask (com.alipay.sdk.app), the client of Alipay's payment service, which
// can't be reached here. It answers as Alipay does when the user leaves the payment unpaid
// (resultStatus 6001); only a test's own call to answerNext sets another answer, for one payment.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    private static Map<String, String> nextAnswer;
    private static String lastOrderInfo;

    /**
     * The activity is ignored; Alipay's PayTask uses it to open its payment screen.
     */
    public PayTask(Activity activity) {
    }

    /**
     * 支付：返回支付宝的结果（resultStatus、result、memo）
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        synchronized (PayTask.class) {
            lastOrderInfo = orderInfo;
            Map<String, String> answer = nextAnswer;
            nextAnswer = null;
            if (answer != null) {
                return new HashMap<>(answer);
            }
        }
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "用户中途取消");
        return result;
    }

    /**
     * 测试用：下一次payV2的回答（只用一次）
     */
    public static synchronized void answerNext(Map<String, String> answer) {
        nextAnswer = answer;
    }

    /**
     * 测试用：最近一次payV2收到的订单信息
     */
    public static synchronized String lastOrderInfo() {
        return lastOrderInfo;
    }
}
