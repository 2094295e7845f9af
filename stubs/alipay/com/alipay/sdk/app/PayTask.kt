// Stand-in for the Alipay SDK (com.alipay.sdk, not served by any registry here), compiled with the app.
// Like the SDK's PayTask.payV2 it blocks and answers the result map; with no Alipay app to pay in, the answer
// is "user cancelled" (6001) unless a test's own call sets `paid`.
package com.alipay.sdk.app

import android.app.Activity
import java.net.URLDecoder
import org.json.JSONObject

class PayTask(@Suppress("UNUSED_PARAMETER") activity: Activity) {

    /**
     * showLoading is ignored and no cashier opens, unlike Alipay's payV2, which shows its payment
     * page over the activity given to PayTask.
     */
    fun payV2(orderInfo: String, showLoading: Boolean): Map<String, String> {
        if (!paid) return mapOf("resultStatus" to "6001", "result" to "", "memo" to "用户中途取消")
        // The paid answer carries the order's out_trade_no from biz_content, as Alipay's does.
        val biz = orderInfo.split('&').first { it.startsWith("biz_content=") }.substringAfter('=')
        val outTradeNo = JSONObject(URLDecoder.decode(biz, "UTF-8")).getString("out_trade_no")
        val response = JSONObject().put("code", "10000").put("msg", "Success")
            .put("out_trade_no", outTradeNo).put("trade_no", "2024${System.nanoTime()}")
        val result = JSONObject().put("alipay_trade_app_pay_response", response).put("sign_type", "RSA2")
        return mapOf("resultStatus" to "9000", "result" to result.toString(), "memo" to "")
    }

    companion object {
        /** Set only by tests: payV2 then answers paid (9000) instead of cancelled. */
        @Volatile @JvmStatic var paid = false
    }
}
