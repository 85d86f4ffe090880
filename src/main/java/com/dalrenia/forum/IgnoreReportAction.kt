/*
 * Marks one admin report as ignored through processReport and, when the server answers with code
 * 0, refreshes every admin state passed in.
 */
package com.dalrenia.forum

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class IgnoreReportAction(
    private val report: AdminReport,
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
        // No operating flag is set and nothing is caught here, so a failed request throws out of
        // run and message keeps its previous text.
        val response = ApiClient.api.processReport(reportId = report.id, action = "ignored")
        message.value = response.message ?: "已忽略"
        if (response.code == 0) {
            refresh(scope, message, stats, reports, audits, usdtVipOrders, usdtSupportOrders, appAnalytics, sensitiveWords)
        }
    }
}
