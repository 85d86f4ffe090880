/*
 * Manually approves one USDT VIP order through the review API, then shows the server's message
 * and, on success, reloads the admin panel states. The operating flag is set true before the
 * request and cleared in finally, so it ends false whether the call returns or throws.
 */
package com.dalrenia.forum

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ApproveUsdtVipOrderAction(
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
            val response = ApiClient.api.reviewUsdtVipOrder(orderId = order.id, action = "approve")
            message.value = response.message ?: "VIP 已人工开通"
            // Only code 0 triggers refresh; any other code still shows the server message but
            // leaves the loaded lists as they were.
            if (response.code == 0) {
                refresh(scope, message, stats, reports, audits, usdtVipOrders, usdtSupportOrders, appAnalytics, sensitiveWords)
            }
        } catch (error: Exception) {
            message.value = error.message ?: "开通失败"
        } finally {
            operating.value = false
        }
    }
}
