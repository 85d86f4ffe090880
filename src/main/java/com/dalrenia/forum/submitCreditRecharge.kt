/*
 * Submits a credit recharge with the chosen pay way, account and transaction number. On success it
 * shows a notice, waits briefly and then swaps the payment view for the orders view. The
 * submitting flag is cleared afterwards unless the coroutine is cancelled.
 */
package com.dalrenia.forum

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

suspend fun submitCreditRecharge(
    credits: Int,
    selectedWay: VipPayWay,
    account: MutableState<String>,
    transactionNo: MutableState<String>,
    notice: MutableState<String>,
    showPayment: MutableState<Boolean>,
    showOrders: MutableState<Boolean>,
    submitting: MutableState<Boolean>,
) {
    try {
        val response = ApiClient.api.submitCreditRecharge(
            credits = credits,
            payWayId = selectedWay.id,
            account = account.value,
            transactionNo = transactionNo.value,
        )
        // The server's message takes priority, and the fallback text is chosen by the response
        // code only when the message is null.
        notice.value = response.message ?: if (response.code == 0) "订单已提交" else "提交失败"
        if (response.code == 0) {
            // If cancelled during this 250 ms pause, the rethrow below skips the reset of
            // submitting and the views are not switched.
            delay(250)
            showPayment.value = false
            showOrders.value = true
        }
    } catch (e: CancellationException) {
        // Rethrown so that cancellation propagates instead of showing the submit error notice.
        throw e
    } catch (e: Exception) {
        notice.value = "订单提交失败，请稍后重试"
    }
    submitting.value = false
}
