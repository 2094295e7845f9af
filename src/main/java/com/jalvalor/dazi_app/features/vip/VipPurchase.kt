/*
 * Runs an Alipay purchase for a SKU and draws the row that lets the user pick Alipay as the
 * payment method. runAlipayPurchase creates an order on the server, passes its order string to the
 * Alipay SDK off the main thread, reads the trade numbers from the SDK result, and reports them
 * back to the server before refreshing the user profile. A loading indicator is shown first, and
 * each return path hides it before showing a toast. PaymentMethodRow keeps no state: the caller
 * owns the selection and handles onClick.
 */
package com.jalvalor.dazi_app.features.vip

import android.app.Activity
import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alipay.sdk.app.PayTask
import com.jalvalor.dazi_app.R
import com.jalvalor.dazi_app.core.design.DZ
import com.jalvalor.dazi_app.core.design.hexColor
import com.jalvalor.dazi_app.core.service.UserService
import com.jalvalor.dazi_app.core.session.UserStore
import com.jalvalor.dazi_app.core.ui.ToastCenter
import com.jalvalor.dazi_app.core.ui.clickableNoRipple
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

private const val TAG = "VipPurchase"

/**
 * Parses the nested result text from the SDK, ignoring fields this code does not read.
 */
private val alipayJson = Json {
    ignoreUnknownKeys = true
}

/**
 * Returns true only when the SDK reports 9000 and the server's notify call returns status
 * "success". Any exception from order creation, payment or notify is caught at the bottom and
 * turns into false with a failure toast.
 */
suspend fun runAlipayPurchase(
    activity: Activity?,
    sku: UserService.Sku,
): Boolean {
    ToastCenter.showLoading("支付中...")
    return try {
        // The loading indicator is already visible, so each early exit hides it first.
        if (activity == null) {
            ToastCenter.hideLoading()
            ToastCenter.show("支付失败")
            return false
        }

        Log.i(TAG, "createOrder skuId=${sku.skuId}")
        val orderFull = UserService.createOrder(sku.skuId)
        Log.i(TAG, "order=${orderFull.orderId} alipayInfoLen=${orderFull.alipayInfo.length}")
        // An empty order string means there is nothing to pay, so PayTask is never started.
        if (orderFull.alipayInfo.isEmpty()) {
            ToastCenter.hideLoading()
            ToastCenter.show("支付失败")
            return false
        }

        // payV2 blocks until the user leaves the Alipay flow, so it runs on the IO dispatcher.
        val alipayResultMap = withContext(Dispatchers.IO) {
            Log.i(TAG, "payV2 begin")
            val result = PayTask(activity).payV2(orderFull.alipayInfo, true)
            Log.i(TAG, "payV2 end")
            result
        }
        val resultStatus = alipayResultMap["resultStatus"]
        Log.i(TAG, "alipay resultStatus=$resultStatus memo=${alipayResultMap["memo"]}")
        // Every status other than 9000 returns false. 6001 returns with no toast, while 8000 and
        // 6004 tell the user the result is still being confirmed.
        if (resultStatus != "9000") {
            ToastCenter.hideLoading()
            when (resultStatus) {
                "6002" -> ToastCenter.show("网络连接出错")
                "5000" -> ToastCenter.show("请勿重复提交")
                "6001" -> Unit
                "8000", "6004" -> ToastCenter.show("支付结果确认中，可稍后在历史订单查看")
                else -> ToastCenter.show("支付失败")
            }
            return false
        }

        // Every entry of the SDK result map is wrapped as a JSON string and sent to the server
        // along with the trade numbers.
        val alipayResultJson = Json.encodeToString(
            JsonObject.serializer(),
            JsonObject(alipayResultMap.mapValues { JsonPrimitive(it.value) }),
        )
        // The "result" entry is itself JSON text. A missing entry becomes an empty string, which
        // fails to parse and yields null here instead of reaching the outer catch.
        val responseObject = try {
            val text = alipayResultMap["result"].orEmpty()
            val root = alipayJson.parseToJsonElement(text).jsonObject
            root["alipay_trade_app_pay_response"]?.jsonObject
        } catch (e: Exception) {
            null
        }

        // If the field is not a primitive, jsonPrimitive throws, and the outer handler turns that
        // into a failed purchase.
        val tradeNo = responseObject
            ?.get("trade_no")
            ?.jsonPrimitive
            ?.content
        val outTradeNo = responseObject
            ?.get("out_trade_no")
            ?.jsonPrimitive
            ?.content

        // If either number is missing, the purchase stops before the server is told anything.
        if (tradeNo == null || outTradeNo == null) {
            ToastCenter.hideLoading()
            ToastCenter.show("支付失败")
            return false
        }

        // Success is decided by the server's answer, not by the SDK status alone.
        val result = UserService.alipayNotify(outTradeNo, tradeNo, alipayResultJson)
        ToastCenter.hideLoading()
        if (result.status != "success") {
            ToastCenter.show("支付失败")
            return false
        }

        ToastCenter.success("支付成功")
        // A failed profile refresh does not undo a confirmed payment.
        try {
            UserStore.refreshUserInfo()
        } catch (e: Exception) {
        }
        true
    } catch (error: Exception) {
        Log.w(TAG, "purchase failed", error)
        ToastCenter.hideLoading()
        ToastCenter.show("支付失败")
        false
    }
}

/**
 * When selected, the border grows from 1dp to 2dp, switches to the accent color, and the check
 * icon and its content description change.
 */
@Composable
fun PaymentMethodRow(
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit = {},
) {
    val rowShape = RoundedCornerShape(16.dp)
    val horizontalPadding = 20.dp

    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(61.dp)
            .clip(rowShape)
            .background(Color.White)
            .border(
                width = if (selected) 2.dp else 1.dp,
                color = hexColor(if (selected) "#FF6E2F" else "#EFEFEF"),
                shape = rowShape,
            )
            .clickableNoRipple(onClick = onClick)
            .padding(horizontal = horizontalPadding),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(R.drawable.ic_pay_alipay),
            contentDescription = null,
            modifier = Modifier.size(24.dp),
        )
        Text(
            text = "\u652f\u4ed8\u5b9d\u652f\u4ed8",
            modifier = Modifier.padding(start = 8.dp),
            color = DZ.text01,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // The weighted spacer pushes the check icon to the trailing edge.
        Spacer(Modifier.weight(1f))
        // The icon size reuses horizontalPadding, so it is 20dp.
        Image(
            painter = painterResource(
                if (selected) R.drawable.ic_pay_checked else R.drawable.ic_pay_unchecked,
            ),
            contentDescription = if (selected) "已选择支付宝支付" else "选择支付宝支付",
            modifier = Modifier.size(horizontalPadding),
        )
    }
}
