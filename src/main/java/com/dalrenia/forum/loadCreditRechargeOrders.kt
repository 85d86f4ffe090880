/*
 * Fetches the credit recharge orders and the user's USDT orders whose purpose is "credit" into
 * Compose state, reporting failures through notice.
 */
package com.dalrenia.forum

import androidx.compose.runtime.MutableState

suspend fun loadCreditRechargeOrders(
    orders: MutableState<List<CreditRechargeOrder>>,
    notice: MutableState<String>,
    usdtHistory: MutableState<List<UsdtOrder>>,
) {
    try {
        val response = ApiClient.api.getCreditRechargeOrders()
        if (response.code == 0) {
            orders.value = response.data?.list.orEmpty()
        } else {
            notice.value = response.message ?: ""
        }

        // Runs even when the first response code is nonzero, and one catch covers both requests,
        // so a failure here also shows the read error while any orders already set stay in place.
        usdtHistory.value = (ApiClient.api.getUsdtOrders().data?.list.orEmpty()).filter { it.purpose == "credit" }
    } catch (e: Exception) {
        notice.value = "无法读取充值订单"
    }
}
