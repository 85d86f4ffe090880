/*
 * Loads the support messages of one credit USDT order into supportMessages, with any failure text
 * going to notice. Cancellation is rethrown before the generic handler can treat it as a failure.
 */
package com.dalrenia.forum

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException

suspend fun loadCreditSupportMessages(
    order: UsdtOrderData,
    supportMessages: MutableState<List<UsdtSupportMessage>>,
    notice: MutableState<String>,
) {
    try {
        // The request passes both orderNo and orderId, with type "credit".
        val response = ApiClient.api.getUsdtSupportMessages(orderNo = order.orderNo, orderId = order.orderId, type = "credit")
        if (response.code == 0) {
            supportMessages.value = response.data?.list.orEmpty()
        } else {
            // A nonzero code only sets the notice and leaves the previously loaded list unchanged.
            notice.value = response.message ?: "留言加载失败"
        }
    } catch (e: CancellationException) {
        // A load cancelled by a newer one (supportReload, e.g. after 我已付款) has not failed.
        throw e
    } catch (e: Exception) {
        notice.value = "留言加载失败"
    }
}
