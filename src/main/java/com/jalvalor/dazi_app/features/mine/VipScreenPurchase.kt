/*
 * Runs runAlipayPurchase for one SKU, then clears the caller's paying flag even when that call
 * throws; the exception still reaches the caller.
 */
package com.jalvalor.dazi_app.features.mine

import android.app.Activity
import androidx.compose.runtime.MutableState
import com.jalvalor.dazi_app.core.service.UserService
import com.jalvalor.dazi_app.features.vip.runAlipayPurchase

// ==================== 内购 ====================

suspend fun purchaseVipSku(
    activity: Activity?,
    sku: UserService.Sku,
    paying: MutableState<Boolean>,
) {
    // 无论支付成功、失败还是抛出异常，都要复位支付中状态
    try {
        runAlipayPurchase(activity, sku)
    } finally {
        paying.value = false
    }
}
