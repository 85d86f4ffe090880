/*
 * Sends the trimmed support text for a credit order. On success it clears the draft and bumps
 * supportReload so whatever observes that counter can reload the messages. supportSending is reset
 * at the end.
 */
package com.dalrenia.forum

import androidx.compose.runtime.MutableState

suspend fun sendCreditSupportMessage(
    order: UsdtOrderData,
    supportText: MutableState<String>,
    notice: MutableState<String>,
    supportReload: MutableState<Int>,
    supportSending: MutableState<Boolean>,
) {
    try {
        val response = ApiClient.api.sendUsdtSupportMessage(
            orderNo = order.orderNo,
            orderId = order.orderId,
            purpose = "credit",
            message = supportText.value.trim(),
        )
        if (response.code == 0) {
            notice.value = response.message ?: "已发送给管理员"
            supportText.value = ""
            // Incrementing produces a new value on every successful send, so repeated sends each
            // register as a change.
            supportReload.value += 1
        } else {
            notice.value = response.message ?: "发送失败，请稍后重试"
        }
    } catch (e: Exception) {
        notice.value = "发送失败，请稍后重试"
    }
    // Reached after success, an error code or a caught exception, so the sending flag is cleared
    // in each of those cases.
    supportSending.value = false
}
