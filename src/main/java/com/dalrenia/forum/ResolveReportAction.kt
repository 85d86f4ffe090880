/*
 * Marks one admin report as resolved through processReport and reloads the admin states when the
 * reply has code 0.
 */
package com.dalrenia.forum

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ResolveReportAction(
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
        // With no try/catch here, an error from the request leaves message unchanged and
        // propagates to whoever calls run.
        val response = ApiClient.api.processReport(reportId = report.id, action = "resolved")
        message.value = response.message ?: "举报已处理"
        if (response.code == 0) {
            refresh(scope, message, stats, reports, audits, usdtVipOrders, usdtSupportOrders, appAnalytics, sensitiveWords)
        }
    }
}
