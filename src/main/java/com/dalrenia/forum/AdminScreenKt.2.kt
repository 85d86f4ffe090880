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

// Card body for one USDT VIP order: its texts, the review buttons for pending orders, and the
// status note for orders that can no longer be reviewed.
@Composable
private fun ColumnScope.orderCardContent(
    order: AdminUsdtVipOrder,
    scope: CoroutineScope,
    reviewing: MutableState<Boolean>,
    selectedOrder: MutableState<AdminUsdtVipOrder?>,
    actionLoading: MutableState<String?>,
    actionError: MutableState<String>,
    actionMessage: MutableState<String>,
    zhifuOrdersState: MutableState<List<AdminZhifuOrder>?>,
    keys: MutableState<List<AdminVipKey>?>,
    refreshingAll: MutableState<Boolean>,
    orderNotice: MutableState<String>,
    onError: MutableState<String>
) {
    Column(Modifier.padding(12.dp)) {
        Text(text = "${order.username} · VIP 套餐 #${order.planId}")
        Text(text = "订单 ${order.orderNo}", style = MaterialTheme.typography.bodySmall)
        Text(
            text = "¥${order.cnyAmount} · 应收 ${order.expectedUsdt} USDT · ${order.status}"
        )
        // The last review line appears only when an action is recorded; a blank note leaves just
        // the action.
        if (order.lastReviewAction.isNotBlank()) {
            Text(
                text = "最近人工审核：${order.lastReviewAction} ${order.lastReviewNote}",
                style = MaterialTheme.typography.bodySmall
            )
        }
        // Reading reviewing.value during composition recomposes the card when it changes, so every
        // button here is disabled while it is true.
        val locked = reviewing.value
        // Keyed on order, so a recycled card gets a new lambda when it shows a different order.
        val selectOrder: () -> Unit = remember(order) { { selectedOrder.value = order } }
        OutlinedButton(enabled = !locked, onClick = selectOrder) {
            Text(text = "响应审核")
        }
        // Only orders whose status is exactly "pending" get approve and reject; every other
        // status, including unrecognised ones, gets the note and the reopen button instead.
        if (order.status == "pending") {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                val locked1 = reviewing.value
                // Rebuilt only when scope or order changes; the other state holders are captured
                // as passed in.
                val approve: () -> Unit = remember(scope, order) {
                    { approveOrder(scope, order, reviewing, actionLoading, actionError, actionMessage, zhifuOrdersState, keys, refreshingAll, orderNotice, onError) }
                }
                OutlinedButton(enabled = !locked1, onClick = approve) {
                    Text(text = "通过")
                }
                val locked2 = reviewing.value
                val reject: () -> Unit = remember(scope, order) {
                    { rejectOrder(scope, order, reviewing, actionLoading, actionError, actionMessage, zhifuOrdersState, keys, refreshingAll, orderNotice, onError) }
                }
                Button(enabled = !locked2, onClick = reject) {
                    Text(text = "拒绝")
                }
            }
        } else {
            // Unknown statuses fall through to the generic message rather than failing.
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
            val locked3 = reviewing.value
            val reopen: () -> Unit = remember(scope, order) {
                { reopenOrder(scope, order, reviewing, actionLoading, actionError, actionMessage, zhifuOrdersState, keys, refreshingAll, orderNotice, onError) }
            }
            OutlinedButton(enabled = !locked3, onClick = reopen) {
                Text(text = "恢复待支付并重新审核")
            }
        }
    }
}
