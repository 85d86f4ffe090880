package com.dalrenia.forum

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Body of the sensitive-word card: one row per word with a delete button.
@Composable
private fun ColumnScope.WordCardContent(wordsState: MutableState<List<SensitiveWord>>, scope: CoroutineScope, busyState: MutableState<Boolean>, reportsState: MutableState<List<AdminReport>>, auditState: MutableState<List<AdminAuditItem>>, ordersState: MutableState<List<AdminUsdtVipOrder>>, messagesState: MutableState<List<UsdtSupportMessage>>, analyticsState: MutableState<List<AppAnalyticsDay>>) {
    Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp)) {
        for (word in wordsState.value) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // The id and the word are separated by a full-width space.
                Text(text = "#${word.id}　${word.word}", modifier = Modifier.padding(vertical = 8.dp))
                // Disabled while busyState holds true. This handler only reads that flag and never
                // sets it.
                OutlinedButton(
                    onClick = {
                        scope.launch {
                            // Any throwable from the removal or a reload ends the block here. The
                            // catch body is empty, so nothing is reported on screen.
                            try {
                                // The removal runs before any reload, so the refreshed list no
                                // longer holds the deleted word. If the removal throws, no state
                                // is changed.
                                ForumApi.adminRemoveSensitiveWord(word.id)
                                // Each reload writes its own state as soon as it returns. A
                                // failure partway leaves the earlier lists refreshed and the later
                                // ones as they were.
                                wordsState.value = ForumApi.adminGetSensitiveWords()
                                reportsState.value = ForumApi.adminGetReports()
                                auditState.value = ForumApi.adminGetAuditLog()
                                ordersState.value = ForumApi.adminGetUsdtVipOrders()
                                messagesState.value = ForumApi.adminGetUsdtVipMessages("")
                                analyticsState.value = ForumApi.adminGetAppAnalytics(14).days
                            } catch (e: Throwable) {
                            }
                        }
                    },
                    enabled = !busyState.value
                ) { Text("删除") }
            }
        }
    }
}

// The button is clickable only while [enabled] is false.
@Composable
private fun RowScope.AdminAction(text: String, enabled: Boolean, onClick: () -> Unit) {
    // Sibling AdminActions in one Row split its width equally, since each takes weight 1f.
    OutlinedButton(onClick = onClick, modifier = Modifier.weight(1f), enabled = !enabled) {
        Text(text)
    }
}

/**
 * Each helper writes the whole value into its state, with no merge or comparison.
 */
private fun setStats(state: MutableState<AdminStatsData?>, value: AdminStatsData?) { state.value = value }
private fun setReports(state: MutableState<List<AdminReport>>, value: List<AdminReport>) { state.value = value }
private fun setAuditItems(state: MutableState<List<AdminAuditItem>>, value: List<AdminAuditItem>) { state.value = value }
private fun setPendingUsdtOrders(state: MutableState<List<AdminUsdtVipOrder>>, value: List<AdminUsdtVipOrder>) { state.value = value }
private fun setUsdtOrders(state: MutableState<List<AdminUsdtVipOrder>>, value: List<AdminUsdtVipOrder>) { state.value = value }
private fun setSelectedUsdtOrder(state: MutableState<AdminUsdtVipOrder?>, value: AdminUsdtVipOrder?) { state.value = value }
private fun setUsdtSupportInput(state: MutableState<String>, value: String) { state.value = value }
private fun setUsdtMessages(state: MutableState<List<UsdtSupportMessage>>, value: List<UsdtSupportMessage>) { state.value = value }
private fun setAnalyticsDays(state: MutableState<List<AppAnalyticsDay>>, value: List<AppAnalyticsDay>) { state.value = value }
private fun setKeyword(state: MutableState<String>, value: String) { state.value = value }
private fun setSensitiveWords(state: MutableState<List<SensitiveWord>>, value: List<SensitiveWord>) { state.value = value }
private fun setNewWord(state: MutableState<String>, value: String) { state.value = value }
private fun setReason(state: MutableState<String>, value: String) { state.value = value }
