/*
 * Fetches the VIP order's support messages into shared state; failures only set the notice and
 * leave the list as it was.
 */
package com.dalrenia.forum

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException

suspend fun loadVipSupportMessages(
    order: UsdtOrderData,
    supportMessages: MutableState<List<UsdtSupportMessage>>,
    notice: MutableState<String>
) {
    try {
        val response = ApiClient.api.getUsdtSupportMessages(orderNo = order.orderNo, orderId = order.orderId, type = "vip")
        // A success with no data empties the list rather than keeping old messages.
        if (response.code == 0) supportMessages.value = response.data?.list ?: emptyList()
        else notice.value = response.message ?: "留言加载失败"
    } catch (e: CancellationException) {
        // A load cancelled by a newer one (supportReload, e.g. after 我已付款) has not failed.
        throw e
    } catch (_: Exception) {
        notice.value = "留言加载失败"
    }
}
