/*
 * Approves one audit item on the server and shows the server's reply, or a fixed fallback text
 * when the reply has none. On code 0 it reloads all admin state holders through refresh.
 */
package com.dalrenia.forum

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun approveAudit(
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
    // No try/catch here, so a thrown error reaches the caller and message keeps its old text.
    val response = ApiClient.api.processAudit(type = item.type, id = item.id, action = "approve")
    message.value = response.message ?: "已通过"
    if (response.code == 0) {
        refresh(scope, message, stats, reports, audits, usdtVipOrders, usdtSupportOrders, analytics, sensitiveWords)
    }
}
