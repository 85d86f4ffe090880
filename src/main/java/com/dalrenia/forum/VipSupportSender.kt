/*
 * Sends the trimmed support text for a USDT order with purpose "vip". It then puts the server's
 * reply or a fallback text into the notice.
 */
package com.dalrenia.forum

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

suspend fun sendVipSupportMessage(
    order: UsdtOrderData,
    supportText: MutableState<String>,
    notice: MutableState<String>,
    supportReload: MutableIntState,
    supportSending: MutableState<Boolean>
) {
    try {
        val response = ApiClient.api.sendUsdtSupportMessage(
            orderNo = order.orderNo,
            orderId = order.orderId,
            purpose = "vip",
            message = supportText.value.trim()
        )
        if (response.code == 0) {
            notice.value = response.message ?: "已发送给管理员"
            supportText.value = ""
            // Bumping the counter gives observers a changed value to react to after a send.
            supportReload.intValue = supportReload.intValue + 1
        } else {
            notice.value = response.message ?: "发送失败，请稍后重试"
        }
    } catch (e: Exception) {
        notice.value = "发送失败，请稍后重试"
    }
    // Reached on success, rejection or a caught exception, so the sending flag is cleared.
    supportSending.value = false
}
