/*
 * Creates USDT orders through one shared routine, which the VIP wrapper calls with type "vip" and
 * the plan id. The order state changes only on success, the notice gets text on every outcome, and
 * the submitting flag is then cleared.
 */
package com.dalrenia.forum

import androidx.compose.runtime.MutableState

suspend fun submitUsdtVipOrder(
    selectedPlan: VipPlan,
    usdtOrder: MutableState<UsdtOrderData?>,
    notice: MutableState<String>,
    submitting: MutableState<Boolean>
) = submitUsdtOrder("vip", selectedPlan.id, usdtOrder, notice, submitting)

/** Creates a USDT order: [type] "vip" with a plan id, or "credit" with the number of credits. */
suspend fun submitUsdtOrder(
    type: String,
    id: Int,
    usdtOrder: MutableState<UsdtOrderData?>,
    notice: MutableState<String>,
    submitting: MutableState<Boolean>
) {
    try {
        val response = ApiClient.api.createUsdtOrder(type = type, id = id)
        val data = response.data
        // Code 0 with null data counts as failure, so the previous order stays in place.
        if (response.code == 0 && data != null) {
            usdtOrder.value = data
            notice.value = "订单已创建，请按指定金额转账"
        } else {
            notice.value = response.message ?: "USDT 订单创建失败"
        }
    } catch (_: Exception) {
        notice.value = "USDT 订单创建失败，请稍后重试"
    }
    // Runs after success, rejected and thrown requests alike, so the flag does not stay set.
    submitting.value = false
}
