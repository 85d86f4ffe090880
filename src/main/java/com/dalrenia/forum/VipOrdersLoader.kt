/*
 * Loads the user's VIP orders and their VIP-purpose USDT orders into caller-owned state, putting
 * failures into the notice.
 */
package com.dalrenia.forum

import androidx.compose.runtime.MutableState

suspend fun loadVipOrders(
    orders: MutableState<List<VipOrder>>,
    notice: MutableState<String>,
    usdtHistory: MutableState<List<UsdtOrder>>
) {
    try {
        val response = ApiClient.api.getVipOrders()
        if (response.code == 0) {
            orders.value = response.data?.list.orEmpty()
        } else {
            notice.value = response.message ?: "无法读取订单"
        }
        // This runs even after a nonzero code from the VIP order call. Only entries whose purpose
        // is "vip" are kept.
        val usdtResponse = ApiClient.api.getUsdtOrders()
        usdtHistory.value = usdtResponse.data?.list.orEmpty().filter { it.purpose == "vip" }
    } catch (e: Exception) {
        notice.value = "无法读取订单"
    }
}
