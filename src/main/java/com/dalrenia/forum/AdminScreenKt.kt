package com.dalrenia.forum

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

fun refresh(
    scope: CoroutineScope,
    message: MutableState<String>,
    stats: MutableState<AdminStatsData>,
    reports: MutableState<List<AdminReport>>,
    audits: MutableState<List<AdminAuditItem>>,
    usdtVipOrders: MutableState<List<AdminUsdtVipOrder>>,
    usdtSupportOrders: MutableState<List<AdminUsdtVipOrder>>,
    appAnalytics: MutableState<List<AppAnalyticsDay>>,
    sensitiveWords: MutableState<List<SensitiveWord>>
): Job = scope.launch {
    val loadErrors = mutableListOf<String>()
    setMessage(message, "")
    // All requests run in parallel; each result is unwrapped separately so one failure doesn't stop the rest
    val statsDef = async { runCatching { adminApi.stats() } }
    val reportsDef = async { runCatching { adminApi.reports() } }
    val auditsDef = async { runCatching { adminApi.auditPosts() } }
    val vipOrdersDef = async { runCatching { adminApi.usdtVipOrders() } }
    val supportOrdersDef = async { runCatching { adminApi.usdtSupportOrders() } }
    val appAnalyticsDef = async { runCatching { adminApi.appAnalytics() } }
    val sensitiveWordsDef = async { runCatching { adminApi.sensitiveWords() } }
    // Stats and reports share one block: both are awaited before either is assigned, so a failure
    // of either leaves both previous values unchanged and adds one combined error.
    try {
        // runCatching keeps each request's failure inside its Deferred, and getOrThrow rethrows it
        // here so the matching catch handles it.
        val statsResp = statsDef.await().getOrThrow()
        val reportsResp = reportsDef.await().getOrThrow()
        stats.value = statsResp.data
        reports.value = reportsResp.data
        if (statsResp.code != 0) setMessage(message, statsResp.message ?: "管理员数据加载失败")
        // Without a server message, this keeps whatever text is already set, such as the stats
        // error above.
        if (reportsResp.code != 0) setMessage(message, reportsResp.message ?: message.value)
    } catch (_: Exception) {
        loadErrors += "运营数据加载失败"
    }
    try {
        val auditsResp = auditsDef.await().getOrThrow()
        audits.value = auditsResp.data
    } catch (_: Exception) {
        loadErrors += "审核列表加载失败"
    }
    try {
        val vipOrdersResp = vipOrdersDef.await().getOrThrow()
        if (vipOrdersResp.code == 0) {
            // Null data or a null list becomes an empty list, which clears previously shown
            // orders.
            usdtVipOrders.value = vipOrdersResp.data?.list.orEmpty()
        } else {
            loadErrors += vipOrdersResp.message ?: "VIP 开通记录加载失败"
        }
    } catch (_: Exception) {
        loadErrors += "VIP 开通记录加载失败，请更新服务器管理接口"
    }
    try {
        val supportOrdersResp = supportOrdersDef.await().getOrThrow()
        if (supportOrdersResp.code == 0) {
            usdtSupportOrders.value = supportOrdersResp.data?.list.orEmpty()
        } else {
            loadErrors += supportOrdersResp.message ?: "支付留言加载失败"
        }
    } catch (_: Exception) {
        loadErrors += "支付留言加载失败，请更新服务器管理接口"
    }
    try {
        val appAnalyticsResp = appAnalyticsDef.await().getOrThrow()
        appAnalytics.value = appAnalyticsResp.data?.days.orEmpty()
    } catch (_: Exception) {
        loadErrors += "推广统计加载失败，请更新服务器管理接口"
    }
    try {
        val sensitiveWordsResp = sensitiveWordsDef.await().getOrThrow()
        sensitiveWords.value = sensitiveWordsResp.data
    } catch (_: Exception) {
        loadErrors += "敏感词列表加载失败"
    }
    // The joined errors replace any server message set above; two failures show as "A；B".
    if (loadErrors.isNotEmpty()) {
        setMessage(message, loadErrors.joinToString("；"))
    }
}

private fun setMessage(message: MutableState<String>, value: String) {
    message.value = value
}
