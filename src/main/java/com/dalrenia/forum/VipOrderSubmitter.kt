/*
 * Submits a VIP plan order with the entered payment account and transaction number, and reports
 * the outcome through state holders owned by the caller. On success it hides manual payment,
 * clears both inputs and, after a pause, shows orders.
 */
package com.dalrenia.forum

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun submitVipOrder(
    plan: VipPlan,
    way: VipPayWay,
    payAccount: MutableState<String>,
    transactionNo: MutableState<String>,
    notice: MutableState<String>,
    showManualPayment: MutableState<Boolean>,
    showOrders: MutableState<Boolean>,
    submitting: MutableState<Boolean>
) {
    try {
        val response = ApiClient.api.submitVipOrder(
            planId = plan.id,
            payWayId = way.id,
            payAccount = payAccount.value,
            transactionNo = transactionNo.value
        )
        // A server message takes priority; without one, code 0 chooses the success text.
        notice.value = response.message ?: if (response.code == 0) "订单已提交" else "订单提交失败"
        if (response.code == 0) {
            showManualPayment.value = false
            payAccount.value = ""
            transactionNo.value = ""
            delay(300)
            showOrders.value = true
        }
    } catch (e: Exception) {
        notice.value = "订单提交失败，请稍后重试"
    }
    // Reached after success, rejection or a caught exception, resetting the submitting flag.
    submitting.value = false
}
