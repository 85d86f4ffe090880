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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun openReportAction(
    scope: kotlinx.coroutines.CoroutineScope,
    feedback: MutableState<String?>,
    busyKeys: MutableState<Set<String>>,
    reports: MutableState<List<AdminReport>>,
    pendingPosts: MutableState<List<Map<String, String>>>,
    groups: MutableState<List<AdminGroup>>,
    users: MutableState<List<AdminUser>>,
    statsText: MutableState<String?>,
    removedReports: MutableState<List<AdminReport>>,
    trashedGroups: MutableState<List<AdminGroup>>,
    trashedPosts: MutableState<List<Map<String, String>>>,
) {
    // The "open" string selects the moderation action. Every state holder is forwarded as given,
    // so moderateReport can update any of the lists.
    moderateReport(scope, feedback, busyKeys, reports, pendingPosts, groups, users, statsText, removedReports, trashedGroups, trashedPosts, "open")
}

/**
 * Renders one report's id, subject, reporter and reason, with actions that update the shared list
 * states passed in.
 */
@Composable
private fun ColumnScope.ReportCardContent(
    report: AdminReport,
    scope: kotlinx.coroutines.CoroutineScope,
    busy: MutableState<Boolean>,
    feedback: MutableState<String?>,
    reports: MutableState<List<AdminReport>>,
    pendingPosts: MutableState<List<Map<String, String>>>,
    groups: MutableState<List<AdminGroup>>,
    users: MutableState<List<AdminUser>>,
    statsText: MutableState<String?>,
    removedReports: MutableState<List<AdminReport>>,
    trashedGroups: MutableState<List<AdminGroup>>,
) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("#${report.tid} ${report.subject}")
        Text("举报人：${report.username}", style = MaterialTheme.typography.bodySmall)
        Text("原因：${report.reason}")
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both buttons take their enabled flag from the same busy state, so they are always
            // enabled or disabled together. The work runs in a coroutine launched in scope, so the
            // click handler returns at once.
            OutlinedButton(
                onClick = { scope.launch { resolveReport(report, feedback, scope, reports, pendingPosts, groups, users, statsText, removedReports, trashedGroups, "ignore") } },
                enabled = !isActionPending(busy)
            ) { Text("驳回") }
            // This differs from the dismiss button only in the action string passed to
            // resolveReport.
            Button(
                onClick = { scope.launch { resolveReport(report, feedback, scope, reports, pendingPosts, groups, users, statsText, removedReports, trashedGroups, "delete") } },
                enabled = !isActionPending(busy)
            ) { Text("删除内容") }
        }
    }
}
