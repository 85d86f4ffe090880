/*
 * Archives one USDT VIP order through the API and sets the busy flag while the call runs. It then
 * shows the server's message and, on success, reloads every admin list through refresh.
 */
package com.dalrenia.forum

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun archiveUsdtVipOrderAction(
    order: AdminUsdtVipOrder,
    operating: MutableState<Boolean>,
    message: MutableState<String>,
    scope: CoroutineScope,
    stats: MutableState<AdminStatsData?>,
    reports: MutableState<List<AdminReport>>,
    audits: MutableState<List<AdminAuditItem>>,
    usdtVipOrders: MutableState<List<AdminUsdtVipOrder>>,
    usdtSupportOrders: MutableState<List<AdminUsdtVipOrder>>,
    appAnalytics: MutableState<List<AppAnalyticsDay>>,
    sensitiveWords: MutableState<List<SensitiveWord>>,
) {
    operating.value = true
    try {
        val response = ApiClient.api.archiveUsdtVipOrder(id = order.id)
        message.value = response.message ?: "订单已从列表移除"
        // Only code 0 counts as success. Other codes still show the server message but skip the
        // reload.
        if (response.code == 0) {
            refresh(scope, message, stats, reports, audits, usdtVipOrders, usdtSupportOrders, appAnalytics, sensitiveWords)
        }
    } catch (e: Exception) {
        message.value = e.message ?: "移除失败"
    } finally {
        // Runs on both success and failure, so the busy flag never stays set.
        operating.value = false
    }
}
