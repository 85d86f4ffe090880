package com.dalrenia.forum

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Composable
private fun ColumnScope.OverviewCardContent(data: AdminStatsData) {
    Column(Modifier.padding(14.dp)) {
        Text("运营概览", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))
        Text("会员 " + data.members + " · 今日主题 " + data.threads_today + " · 今日回复 " + data.replies_today)
        // Pending reports get the theme's error colour, unlike the other counts.
        Text("待处理举报 " + data.pending_reports, color = MaterialTheme.colorScheme.error)
    }
}

// Applies a moderation operation to the entered thread ID and reloads the admin data on success.
private fun moderateThreadAction(
    scope: CoroutineScope,
    tid: MutableState<String>,
    message: MutableState<String>,
    operating: MutableState<Boolean>,
    stats: MutableState<AdminStatsData>,
    reports: MutableState<List<AdminReport>>,
    audits: MutableState<List<AdminAuditItem>>,
    usdtVipOrders: MutableState<List<AdminUsdtVipOrder>>,
    usdtSupportOrders: MutableState<List<AdminUsdtVipOrder>>,
    appAnalytics: MutableState<List<AppAnalyticsDay>>,
    sensitiveWords: MutableState<List<SensitiveWord>>,
    op: String
): Job = scope.launch {
    // Empty input and digit strings beyond Int range (e.g. "99999999999", which passes the digit
    // filter) both fail here. The method returns before the busy flag is set, and the ID is still
    // sent to the server as the typed string.
    if (tid.value.toIntOrNull() == null) {
        message.value = "请输入有效主题 ID"; return@launch
    }
    // Set before the request and cleared in finally, so every path resets the busy flag: success,
    // error code or exception.
    operating.value = true
    try {
        val r = ApiClient.api.moderateThread(tid = tid.value, operation = op)
        // A server-supplied message always wins. The code only picks the fallback text, 0 meaning
        // success.
        message.value = r.message ?: if (r.code == 0) "操作成功" else "操作失败"
        // The admin data is reloaded only when the server reports code 0. On a non-zero code or an
        // exception the current lists are left as they were.
        if (r.code == 0) adminScreenRefresh(scope, message, stats, reports, audits, usdtVipOrders, usdtSupportOrders, appAnalytics, sensitiveWords)
    } catch (e: Exception) {
        // Exceptions without a message fall back to the generic failure text.
        message.value = e.message ?: "操作失败"
    } finally {
        operating.value = false
    }
}

// Keeps only the digits of the typed thread ID.
fun tidInputFilter(tid: MutableState<String>): (String) -> Unit {
    // Filtering on every change means pasted text like "12a3" becomes "123".
    return { s: String ->
        tid.value = s.filter { it.isDigit() }
    }
}

/**
 * Each of these wrappers differs only in the operation string passed to moderateThreadAction. The
 * Job it returns is not kept, so callers cannot cancel or await it.
 */
fun pinThread(
    scope: CoroutineScope,
    tid: MutableState<String>,
    message: MutableState<String>,
    operating: MutableState<Boolean>,
    stats: MutableState<AdminStatsData>,
    reports: MutableState<List<AdminReport>>,
    audits: MutableState<List<AdminAuditItem>>,
    usdtVipOrders: MutableState<List<AdminUsdtVipOrder>>,
    usdtSupportOrders: MutableState<List<AdminUsdtVipOrder>>,
    appAnalytics: MutableState<List<AppAnalyticsDay>>,
    sensitiveWords: MutableState<List<SensitiveWord>>
) {
    moderateThreadAction(scope, tid, message, operating, stats, reports, audits, usdtVipOrders, usdtSupportOrders, appAnalytics, sensitiveWords, "pin")
}

fun unpinThread(
    scope: CoroutineScope,
    tid: MutableState<String>,
    message: MutableState<String>,
    operating: MutableState<Boolean>,
    stats: MutableState<AdminStatsData>,
    reports: MutableState<List<AdminReport>>,
    audits: MutableState<List<AdminAuditItem>>,
    usdtVipOrders: MutableState<List<AdminUsdtVipOrder>>,
    usdtSupportOrders: MutableState<List<AdminUsdtVipOrder>>,
    appAnalytics: MutableState<List<AppAnalyticsDay>>,
    sensitiveWords: MutableState<List<SensitiveWord>>
) {
    moderateThreadAction(scope, tid, message, operating, stats, reports, audits, usdtVipOrders, usdtSupportOrders, appAnalytics, sensitiveWords, "unpin")
}

fun digestThread(
    scope: CoroutineScope,
    tid: MutableState<String>,
    message: MutableState<String>,
    operating: MutableState<Boolean>,
    stats: MutableState<AdminStatsData>,
    reports: MutableState<List<AdminReport>>,
    audits: MutableState<List<AdminAuditItem>>,
    usdtVipOrders: MutableState<List<AdminUsdtVipOrder>>,
    usdtSupportOrders: MutableState<List<AdminUsdtVipOrder>>,
    appAnalytics: MutableState<List<AppAnalyticsDay>>,
    sensitiveWords: MutableState<List<SensitiveWord>>
) {
    moderateThreadAction(scope, tid, message, operating, stats, reports, audits, usdtVipOrders, usdtSupportOrders, appAnalytics, sensitiveWords, "digest")
}

fun undigestThread(
    scope: CoroutineScope,
    tid: MutableState<String>,
    message: MutableState<String>,
    operating: MutableState<Boolean>,
    stats: MutableState<AdminStatsData>,
    reports: MutableState<List<AdminReport>>,
    audits: MutableState<List<AdminAuditItem>>,
    usdtVipOrders: MutableState<List<AdminUsdtVipOrder>>,
    usdtSupportOrders: MutableState<List<AdminUsdtVipOrder>>,
    appAnalytics: MutableState<List<AppAnalyticsDay>>,
    sensitiveWords: MutableState<List<SensitiveWord>>
) {
    moderateThreadAction(scope, tid, message, operating, stats, reports, audits, usdtVipOrders, usdtSupportOrders, appAnalytics, sensitiveWords, "undigest")
}

fun closeThread(
    scope: CoroutineScope,
    tid: MutableState<String>,
    message: MutableState<String>,
    operating: MutableState<Boolean>,
    stats: MutableState<AdminStatsData>,
    reports: MutableState<List<AdminReport>>,
    audits: MutableState<List<AdminAuditItem>>,
    usdtVipOrders: MutableState<List<AdminUsdtVipOrder>>,
    usdtSupportOrders: MutableState<List<AdminUsdtVipOrder>>,
    appAnalytics: MutableState<List<AppAnalyticsDay>>,
    sensitiveWords: MutableState<List<SensitiveWord>>
) {
    moderateThreadAction(scope, tid, message, operating, stats, reports, audits, usdtVipOrders, usdtSupportOrders, appAnalytics, sensitiveWords, "close")
}
