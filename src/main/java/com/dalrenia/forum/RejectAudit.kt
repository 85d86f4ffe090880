/*
 * Rejects one audit item by sending its type and id with action reject. It then mirrors
 * approveAudit: it shows the reply message and refreshes all admin states on success.
 */
package com.dalrenia.forum

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun rejectAudit(
    item: AdminAuditItem,
    message: MutableState<String>,
    scope: CoroutineScope,
    stats: MutableState<AdminStatsData?>,
    reports: MutableState<List<AdminReport>>,
    audits: MutableState<List<AdminAuditItem>>,
    usdtVipOrders: MutableState<List<AdminUsdtVipOrder>>,
    usdtSupportOrders: MutableState<List<AdminUsdtVipOrder>>,
    analytics: MutableState<List<AppAnalyticsDay>>,
    sensitiveWords: MutableState<List<SensitiveWord>>
) {
    val response = ApiClient.api.processAudit(type = item.type, id = item.id, action = "reject")
    // The fallback is used only when message is null. A nonzero code still shows the server's text
    // but skips refresh.
    message.value = response.message ?: "已拒绝"
    if (response.code == 0) {
        refresh(scope, message, stats, reports, audits, usdtVipOrders, usdtSupportOrders, analytics, sensitiveWords)
    }
}
