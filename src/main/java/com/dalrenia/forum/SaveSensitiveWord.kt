/*
 * Submits the trimmed input as a new sensitive word and shows the reply or error text. On code 0
 * it clears the input and refreshes all admin states.
 */
package com.dalrenia.forum

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun saveSensitiveWord(
    operating: MutableState<Boolean>,
    sensitiveWordInput: MutableState<String>,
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
    // The finally block resets this flag whether the call succeeds, returns a nonzero code or
    // throws.
    operating.value = true
    try {
        val response = ApiClient.api.addSensitiveWord(word = sensitiveWordInput.value.trim())
        message.value = response.message ?: "敏感词已保存"
        if (response.code == 0) {
            // The input is cleared only on code 0, so a word the server refuses stays in the field
            // for editing.
            sensitiveWordInput.value = ""
            refresh(scope, message, stats, reports, audits, usdtVipOrders, usdtSupportOrders, analytics, sensitiveWords)
        }
    } catch (error: Exception) {
        message.value = error.message ?: "保存敏感词失败"
    } finally {
        operating.value = false
    }
}
