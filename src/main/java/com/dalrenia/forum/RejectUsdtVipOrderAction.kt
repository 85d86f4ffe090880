/*
 * Rejects one USDT VIP order by sending action "reject" to the review API, following the same
 * steps as approval. The operating flag brackets the request: it is set true first and reset in
 * finally, so it is released even when the call throws.
 */
package com.dalrenia.forum

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class RejectUsdtVipOrderAction(
    private val order: AdminUsdtVipOrder,
    private val operating: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val scope: CoroutineScope,
    private val stats: MutableState<AdminStatsData?>,
    private val reports: MutableState<List<AdminReport>>,
    private val audits: MutableState<List<AdminAuditItem>>,
    private val usdtVipOrders: MutableState<List<AdminUsdtVipOrder>>,
    private val usdtSupportOrders: MutableState<List<AdminUsdtVipOrder>>,
    private val appAnalytics: MutableState<List<AppAnalyticsDay>>,
    private val sensitiveWords: MutableState<List<SensitiveWord>>
) {
    suspend fun run() {
        operating.value = true
        try {
            val response = ApiClient.api.reviewUsdtVipOrder(orderId = order.id, action = "reject")
            // The server's message wins; the fallback appears only when the response has none,
            // whatever the code is.
            message.value = response.message ?: "已拒绝"
            // A non-zero code skips refresh, so the lists shown stay as they were loaded.
            if (response.code == 0) {
                refresh(scope, message, stats, reports, audits, usdtVipOrders, usdtSupportOrders, appAnalytics, sensitiveWords)
            }
        } catch (error: Exception) {
            // Covers failures of the review call (refresh reports its own), showing the exception
            // text or this fallback when it is null.
            message.value = error.message ?: "操作失败"
        } finally {
            operating.value = false
        }
    }
}
