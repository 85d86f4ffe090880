package com.dalrenia.forum

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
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
import kotlinx.coroutines.launch

// Long text input is capped at 500 characters.
private fun onLongTextChange(state: MutableState<String>, value: String) { setLongText(state, value.take(500)) }

/**
 * This is a plain function so a click handler can start the suspend work. It returns at once, and
 * the job is cancelled along with scope.
 */
private fun launchUsdtVipOrder(scope: CoroutineScope, order: AdminUsdtVipOrder, busyFlag: MutableState<Boolean>, reasonInput: MutableState<String>, noteInput: MutableState<String>, loading: MutableState<String>) { scope.launch { processUsdtVipOrder(order, busyFlag, reasonInput, noteInput, loading) } }

@Composable
private fun ColumnScope.AuditItemContent(item: AdminAuditItem, scope: CoroutineScope, busyFlag: MutableState<Boolean>, reasonInput: MutableState<String>, noteInput: MutableState<String>, banUidInput: MutableState<String>, loading: MutableState<String>, points: MutableState<String>, loadingHip: MutableState<Boolean>, err: MutableState<String>, msg: MutableState<String>) {
    Column(Modifier.padding(12.dp)) {
        // Any type other than "thread" is shown as a reply, with both its pid and its tid.
        val itemTitle = if (item.type == "thread") "主题 #${item.tid}" else "回复 #${item.pid} · 主题 #${item.tid}"
        Text(itemTitle)
        Text(item.subject, maxLines = 3)
        Text("发布者：${item.author}", style = MaterialTheme.typography.bodySmall)
        Row(Modifier, Arrangement.spacedBy(8.dp), Alignment.Top) {
            // Both buttons are disabled while isBusy(busyFlag) holds, which keeps a second click
            // from launching a parallel action on the same item.
            OutlinedButton(
                enabled = !isBusy(busyFlag),
                onClick = remember(scope, item) { { launchApprove(scope, item, reasonInput, noteInput, banUidInput, loading, points, loadingHip, err, msg) } },
            ) { Text("放行") }
            Button(
                enabled = !isBusy(busyFlag),
                onClick = remember(scope, item) { { launchReject(scope, item, reasonInput, noteInput, banUidInput, loading, points, loadingHip, err, msg) } },
            ) { Text("删除") }
        }
    }
}

/**
 * The scope is passed on too, so approveAuditItem can launch work in the same scope.
 */
private fun launchApprove(scope: CoroutineScope, item: AdminAuditItem, reasonInput: MutableState<String>, noteInput: MutableState<String>, banUidInput: MutableState<String>, loading: MutableState<String>, points: MutableState<String>, loadingHip: MutableState<Boolean>, err: MutableState<String>, msg: MutableState<String>) { scope.launch { approveAuditItem(item, reasonInput, scope, noteInput, banUidInput, loading, points, loadingHip, err, msg) } }

private fun launchReject(scope: CoroutineScope, item: AdminAuditItem, reasonInput: MutableState<String>, noteInput: MutableState<String>, banUidInput: MutableState<String>, loading: MutableState<String>, points: MutableState<String>, loadingHip: MutableState<Boolean>, err: MutableState<String>, msg: MutableState<String>) { scope.launch { rejectAuditItem(item, reasonInput, scope, noteInput, banUidInput, loading, points, loadingHip, err, msg) } }

// Short text input is capped at 50 characters.
private fun onShortTextChange(state: MutableState<String>, value: String) { setShortText(state, value.take(50)) }

/**
 * This returns before runAdminAction finishes, so any result shows up through the state holders.
 */
private fun launchAdminAction(scope: CoroutineScope, busyFlag: MutableState<Boolean>, reasonInput: MutableState<String>, noteInput: MutableState<String>, banUidInput: MutableState<String>, loading: MutableState<String>, days: MutableState<String>, points: MutableState<String>, flag: MutableState<String>, loadingHip: MutableState<Boolean>, err: MutableState<String>) { scope.launch { runAdminAction(busyFlag, reasonInput, noteInput, scope, banUidInput, loading, days, points, flag, loadingHip, err) } }
