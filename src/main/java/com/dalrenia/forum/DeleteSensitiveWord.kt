/*
 * Deletes one sensitive word by its id and shows the server's reply. On code 0 it passes every
 * admin state holder to refresh so all lists reload together.
 */
package com.dalrenia.forum

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun deleteSensitiveWord(
    word: SensitiveWord,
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
    // Exceptions from this call are not caught here, so they reach the caller and message is left
    // unchanged.
    val response = ApiClient.api.removeSensitiveWord(id = word.id)
    message.value = response.message ?: "敏感词已删除"
    if (response.code == 0) {
        refresh(scope, message, stats, reports, audits, usdtVipOrders, usdtSupportOrders, analytics, sensitiveWords)
    }
}
