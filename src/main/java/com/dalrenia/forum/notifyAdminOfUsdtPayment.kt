package com.dalrenia.forum

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

suspend fun notifyAdminOfUsdtPayment(
    order: UsdtOrderData,
    notice: MutableState<String>,
    paymentNoticeDone: MutableState<Boolean>,
    showSupport: MutableState<Boolean>,
    supportReload: MutableIntState,
    paymentNoticeSending: MutableState<Boolean>
) {
    try {
        val response = ApiClient.api.notifyUsdtVipPaid(orderNo = order.orderNo, orderId = order.orderId, type = "vip")
        // The server message is shown even on failure; the fallback text applies only when it is
        // null, and follows the code.
        notice.value = response.message ?: if (response.code == 0) "已通知管理员核对到账" else "通知发送失败，请稍后重试"
        // Only code 0 marks the notice done, shows support and bumps supportReload.
        if (response.code == 0) {
            paymentNoticeDone.value = true
            showSupport.value = true
            supportReload.intValue += 1
        }
    } catch (_: Exception) {
        notice.value = "通知发送失败，请稍后重试"
    }
    paymentNoticeSending.value = false
}
