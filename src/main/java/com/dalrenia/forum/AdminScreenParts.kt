/*
 * Loads the admin screen's data and draws one USDT VIP order card with its review actions. refresh
 * starts seven requests at once and writes each result into its own MutableState. It collects a
 * text for each failed section into message. The card reads the shared reviewing flag to enable or
 * disable its buttons, and it passes the same state holders to the approve, reject, reopen and
 * archive paths. After a successful reopen, refresh runs again so the lists show the new order
 * status.
 */
package com.dalrenia.forum

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * refresh returns the launched Job without waiting for it, so a caller that needs the data loaded
 * must join it. A section that throws keeps its previous value on screen.
 */
fun refresh(
    scope: CoroutineScope,
    message: MutableState<String>,
    stats: MutableState<AdminStatsData?>,
    reports: MutableState<List<AdminReport>>,
    audits: MutableState<List<AdminAuditItem>>,
    usdtVipOrders: MutableState<List<AdminUsdtVipOrder>>,
    usdtSupportOrders: MutableState<List<AdminUsdtVipOrder>>,
    appAnalytics: MutableState<List<AppAnalyticsDay>>,
    sensitiveWords: MutableState<List<SensitiveWord>>
): Job = scope.launch {
    // Holds one text for each failed section. message only gets this text at the end, after all
    // seven requests have been awaited.
    val loadErrors = mutableListOf<String>()
    // Clears the earlier text first, so a refresh where everything succeeds leaves message empty
    // unless a stats or reports response has a nonzero code.
    setMessage(message, "")
    // All requests run in parallel; each result is unwrapped separately so one failure doesn't stop the rest
    val statsDef = async { statsRequest() }
    val reportsDef = async { reportsRequest() }
    val auditsDef = async { auditsRequest() }
    val vipOrdersDef = async { vipOrdersRequest() }
    val supportOrdersDef = async { supportOrdersRequest() }
    val appAnalyticsDef = async { analyticsRequest() }
    val sensitiveWordsDef = async { sensitiveWordsRequest() }
    try {
        // Each request's Result keeps its failure inside its Deferred, and getOrThrow rethrows it
        // here so the matching catch handles it.
        val statsResp = statsDef.await().getOrThrow()
        val reportsResp = reportsDef.await().getOrThrow()
        stats.value = statsResp.data
        reports.value = reportsResp.data
        // A nonzero code still assigns the data above; only message shows the error.
        if (statsResp.code != 0) setMessage(message, statsResp.message ?: "管理员数据加载失败")
        // This runs after the stats check, so its message replaces the stats one. With a null
        // message it keeps what message already holds, for example the stats failure text.
        if (reportsResp.code != 0) setMessage(message, reportsResp.message ?: message.value)
    } catch (_: Exception) {
        loadErrors += "运营数据加载失败"
    }
    try {
        val auditsResp = auditsDef.await().getOrThrow()
        // Assigned without checking code, unlike the two order lists below.
        audits.value = auditsResp.data
    } catch (_: Exception) {
        loadErrors += "审核列表加载失败"
    }
    try {
        val vipOrdersResp = vipOrdersDef.await().getOrThrow()
        // On a nonzero code the old list stays, and the server message, or the fallback text, is
        // queued as an error.
        if (vipOrdersResp.code == 0) {
            usdtVipOrders.value = vipOrdersResp.data?.list.orEmpty()
        } else {
            loadErrors += vipOrdersResp.message ?: "VIP 开通记录加载失败"
        }
    } catch (_: Exception) {
        // A thrown failure gets a different text from a nonzero code and points to the server
        // admin endpoint.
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
        // A null data or days gives an empty list rather than keeping the old one.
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
    // Replaces any stats or reports message set earlier. For example, if audits and sensitive
    // words both fail, their two texts are joined by the full-width semicolon.
    if (loadErrors.isNotEmpty()) {
        setMessage(message, loadErrors.joinToString("；"))
    }
}

private fun setMessage(message: MutableState<String>, value: String) {
    message.value = value
}

// Card body for one USDT VIP order: its texts, the review buttons for pending orders, and the
// status note for orders that can no longer be reviewed.
@Composable
internal fun ColumnScope.UsdtVipOrderCard(
    order: AdminUsdtVipOrder,
    scope: CoroutineScope,
    reviewing: MutableState<Boolean>,
    selectedOrder: MutableState<AdminUsdtVipOrder?>,
    message: MutableState<String>,
    stats: MutableState<AdminStatsData?>,
    reports: MutableState<List<AdminReport>>,
    audits: MutableState<List<AdminAuditItem>>,
    usdtVipOrders: MutableState<List<AdminUsdtVipOrder>>,
    usdtSupportOrders: MutableState<List<AdminUsdtVipOrder>>,
    appAnalytics: MutableState<List<AppAnalyticsDay>>,
    sensitiveWords: MutableState<List<SensitiveWord>>
) {
    Column(Modifier.padding(12.dp)) {
        Text(text = "${order.username} · VIP 套餐 #${order.planId}")
        Text(text = "订单 ${order.orderNo}", style = MaterialTheme.typography.bodySmall)
        Text(
            text = "¥${order.cnyAmount} · 应收 ${order.expectedUsdt} USDT · ${order.status}"
        )
        if (order.lastReviewAction.isNotBlank()) {
            Text(
                text = "最近人工审核：${order.lastReviewAction} ${order.lastReviewNote}",
                style = MaterialTheme.typography.bodySmall
            )
        }
        // Read on each composition. While any review request runs, every button on this card is
        // disabled, and so is every button on other cards that share this state.
        val locked = reviewing.value
        // Keyed on order, so the same lambda is kept across recompositions until a different order
        // is shown.
        val selectOrder: () -> Unit = remember(order) { { selectedOrder.value = order } }
        OutlinedButton(enabled = !locked, onClick = selectOrder, content = ComposableSingletonsAdminScreen.orderMessagesButtonLabel)
        // Only pending orders can be approved or rejected. Every other status goes to the else
        // branch.
        if (order.status == "pending") {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Rebuilt when scope or order changes. The action gets the card's state holders,
                // and its run() is called inside a new coroutine.
                val approve: () -> Unit = remember(scope, order) {
                    { scope.launch { ApproveUsdtVipOrderAction(order, reviewing, message, scope, stats, reports, audits, usdtVipOrders, usdtSupportOrders, appAnalytics, sensitiveWords).run() } }
                }
                OutlinedButton(enabled = !locked, onClick = approve, content = ComposableSingletonsAdminScreen.approveOrderButtonLabel)
                val reject: () -> Unit = remember(scope, order) {
                    { scope.launch { RejectUsdtVipOrderAction(order, reviewing, message, scope, stats, reports, audits, usdtVipOrders, usdtSupportOrders, appAnalytics, sensitiveWords).run() } }
                }
                Button(enabled = !locked, onClick = reject, content = ComposableSingletonsAdminScreen.rejectOrderButtonLabel)
            }
        } else {
            // Statuses not listed here get the generic already-processed note.
            val text = when (order.status) {
                "cancelled" -> "已拒绝，不能再次审核"
                "expired" -> "订单已过期，不能再次审核"
                "paid" -> "已开通，不能再次审核"
                else -> "订单已处理，不能再次审核"
            }
            Text(
                text = text,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(Modifier.height(6.dp))
            // Reopen is offered for every status that is not pending, including expired and paid.
            val reopen: () -> Unit = remember(scope, order) {
                { reopenOrder(scope, order, reviewing, message, stats, reports, audits, usdtVipOrders, usdtSupportOrders, appAnalytics, sensitiveWords) }
            }
            OutlinedButton(enabled = !locked, onClick = reopen) {
                Text(text = "恢复待支付并重新审核")
            }
            // 已处理的订单可以从列表中移除（不再显示，订单本身保留）
            OutlinedButton(
                enabled = !locked,
                onClick = { scope.launch { archiveUsdtVipOrderAction(order, reviewing, message, scope, stats, reports, audits, usdtVipOrders, usdtSupportOrders, appAnalytics, sensitiveWords) } },
                content = ComposableSingletonsAdminScreen.archiveOrderButtonLabel
            )
        }
    }
}

// 把已处理的订单恢复为待支付，以便重新人工审核；成功后重新加载列表
private fun reopenOrder(
    scope: CoroutineScope,
    order: AdminUsdtVipOrder,
    reviewing: MutableState<Boolean>,
    message: MutableState<String>,
    stats: MutableState<AdminStatsData?>,
    reports: MutableState<List<AdminReport>>,
    audits: MutableState<List<AdminAuditItem>>,
    usdtVipOrders: MutableState<List<AdminUsdtVipOrder>>,
    usdtSupportOrders: MutableState<List<AdminUsdtVipOrder>>,
    appAnalytics: MutableState<List<AppAnalyticsDay>>,
    sensitiveWords: MutableState<List<SensitiveWord>>
) {
    // Runs on scope, not in the click handler. reviewing is set before the call, which disables
    // the buttons on every card.
    scope.launch {
        reviewing.value = true
        try {
            val response = ApiClient.api.reviewUsdtVipOrder(orderId = order.id, action = "reopen")
            // Set whether or not code is 0, so a refusal message from the server is shown too.
            message.value = response.message ?: "订单已恢复待支付"
            if (response.code == 0) {
                // refresh launches its own Job and is not joined. So finally clears reviewing
                // before the reload ends, and the reload starts by clearing this message.
                refresh(scope, message, stats, reports, audits, usdtVipOrders, usdtSupportOrders, appAnalytics, sensitiveWords)
            }
        } catch (error: Exception) {
            message.value = error.message ?: "操作失败"
        } finally {
            // In finally, so a request that throws still turns reviewing off and re-enables the
            // buttons.
            reviewing.value = false
        }
    }
}
