package com.dalrenia.forum

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Composable
fun AdminScreen(onBack: () -> Unit) {
    // These states use remember, not rememberSaveable, so they reset whenever the composable
    // leaves composition or the activity is recreated. The cards and actions get the state
    // holders (xState) themselves.
    val statsState = remember { mutableStateOf<AdminStatsData?>(null) }
    val stats by statsState
    val reportsState = remember { mutableStateOf<List<AdminReport>>(emptyList()) }
    val reports by reportsState
    val auditsState = remember { mutableStateOf<List<AdminAuditItem>>(emptyList()) }
    val audits by auditsState
    val usdtVipOrdersState = remember { mutableStateOf<List<AdminUsdtVipOrder>>(emptyList()) }
    val usdtVipOrders by usdtVipOrdersState
    val usdtSupportOrdersState = remember { mutableStateOf<List<AdminUsdtVipOrder>>(emptyList()) }
    val usdtSupportOrders by usdtSupportOrdersState
    val selectedOrderState = remember { mutableStateOf<AdminUsdtVipOrder?>(null) }
    val selectedOrder by selectedOrderState
    val vipMessagesState = remember { mutableStateOf<List<UsdtSupportMessage>>(emptyList()) }
    var vipMessages by vipMessagesState
    val vipReplyState = remember { mutableStateOf("") }
    val appAnalyticsState = remember { mutableStateOf<List<AppAnalyticsDay>>(emptyList()) }
    val appAnalytics by appAnalyticsState
    val messageState = remember { mutableStateOf("") }
    var message by messageState
    val sensitiveWordsState = remember { mutableStateOf<List<SensitiveWord>>(emptyList()) }
    val sensitiveWords by sensitiveWordsState
    val sensitiveInputState = remember { mutableStateOf("") }
    val sensitiveInput by sensitiveInputState
    var topicId by remember { mutableStateOf("") }
    val loadingState = remember { mutableStateOf(false) }
    var loading by loadingState
    val scope = rememberCoroutineScope()

    // 刷新 ADMIN 相关的数据：每一部分单独请求，一部分失败不影响其他部分
    fun refresh() {
        refresh(scope, messageState, statsState, reportsState, auditsState, usdtVipOrdersState, usdtSupportOrdersState, appAnalyticsState, sensitiveWordsState)
    }

    // 主题管理操作
    fun performTopicAction(id: String, action: String) {
        // loading is set before the coroutine starts, so the screen sees it on the next
        // recomposition. message is cleared so the previous result does not linger.
        loading = true
        message = ""
        scope.launch {
            try {
                // Only surrounding whitespace is removed; this function does not check the trimmed
                // id before sending it.
                val response = ApiClient.api.adminTopicAction(AdminTopicActionRequest(id.trim(), action))
                if (response.code == 0) {
                    message = response.message ?: "操作成功"
                    // refresh() starts its own coroutine, so this one does not wait for the
                    // reload. The finally block below clears loading before the lists are fetched
                    // again.
                    refresh()
                } else {
                    message = response.message ?: "操作失败"
                }
            } catch (_: Exception) {
                message = "操作失败，请检查网络"
            } finally {
                // In finally, loading is reset after success, a server error code and a thrown
                // exception alike.
                loading = false
            }
        }
    }

    // The Unit key runs this load once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        refresh()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .widthIn(max = 600.dp)
            .padding(16.dp)
            .verticalScroll(rememberScrollState())
    ) {
        Button(onClick = onBack) { Text("返回") }
        Spacer(Modifier.height(14.dp))
        Text("管理员工具", style = MaterialTheme.typography.titleLarge)
        Text(
            "主题列表中会显示 #主题编号；点击后可在这里执行管理操作。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )

        Spacer(Modifier.height(10.dp))

        // 统计卡片
        stats?.let { s ->
            Card(modifier = Modifier.fillMaxWidth()) {
                StatsCard(s)
            }
            Spacer(Modifier.height(12.dp))
        }

        OutlinedTextField(
            topicId,
            { topicId = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("主题编号") },
            singleLine = true
        )
        Spacer(Modifier.height(8.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            AdminAction("置顶", loading) { performTopicAction(topicId, "pin") }
            AdminAction("取消置顶", loading) { performTopicAction(topicId, "unpin") }
        }
        Spacer(Modifier.height(8.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            AdminAction("加精", loading) { performTopicAction(topicId, "feature") }
            AdminAction("取消精华", loading) { performTopicAction(topicId, "unfeature") }
        }
        Spacer(Modifier.height(8.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            AdminAction("关闭主题", loading) { performTopicAction(topicId, "close") }
            AdminAction("重新打开", loading) { performTopicAction(topicId, "reopen") }
        }
        // The text is hidden while message is blank, and each action clears message when it
        // starts.
        if (message.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(message, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }

        Spacer(Modifier.height(20.dp))
        Text("待处理举报", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))
        if (reports.isEmpty()) Text("暂无待处理举报")
        reports.forEach { r ->
            Card(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                ReportCard(r, scope, loadingState, messageState, statsState, reportsState, auditsState, usdtVipOrdersState, usdtSupportOrdersState, appAnalyticsState, sensitiveWordsState)
            }
        }

        Spacer(Modifier.height(20.dp))
        Text("VIP 开通记录与人工审核", style = MaterialTheme.typography.titleMedium)
        Text(
            "自动到账订单会直接开通；异常订单请先在 GM Pay 或链上核对到账，再人工通过。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        Spacer(Modifier.height(8.dp))
        if (usdtVipOrders.isEmpty()) Text("暂无 USDT VIP 订单")
        usdtVipOrders.forEach { o ->
            Card(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                UsdtVipOrderCard(o, scope, loadingState, selectedOrderState, messageState, statsState, reportsState, auditsState, usdtVipOrdersState, usdtSupportOrdersState, appAnalyticsState, sensitiveWordsState)
            }
        }

        Spacer(Modifier.height(16.dp))
        Text("用户支付留言", style = MaterialTheme.typography.titleMedium)
        Text(
            "VIP 与 C币充值的用户留言会显示在这里。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        if (usdtSupportOrders.isEmpty()) {
            Text(
                "暂无用户留言",
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        usdtSupportOrders.forEach { o ->
            Card(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                UsdtSupportOrderCard(o, selectedOrderState)
            }
        }
        selectedOrder?.let { selected ->
            // 选中订单后加载留言详情
            LaunchedEffect(selected.id) {
                try {
                    val res = ApiClient.api.getAdminUsdtVipMessages(id = selected.id)
                    if (res.code == 0) {
                        vipMessages = res.data?.list ?: emptyList()
                    } else {
                        vipMessages = emptyList()
                        message = res.message ?: "留言加载失败"
                    }
                } catch (_: Exception) {
                    message = "留言加载失败"
                }
            }
            // 显示留言详情
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp)
            ) {
                VipMessageCard(selected, scope, loadingState, vipReplyState, messageState, vipMessagesState)
            }
        }

        Spacer(Modifier.height(20.dp))
        Text("APP 推广与启动统计（最近 30 天）", style = MaterialTheme.typography.titleMedium)
        Text(
            "仅统计 App 启动、App 新注册和推广注册，不记录页面浏览。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        if (appAnalytics.isEmpty()) {
            Text(
                "暂无统计数据。用户安装当前版本并启动 App 后将开始记录。",
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        } else {
            appAnalytics.asReversed().forEach { day ->
                Text(
                    "${day.date}\u3000启动 ${day.appOpens}\u3000新注册 ${day.newRegistrations}\u3000推广注册 ${day.referralRegistrations}",
                    modifier = Modifier.padding(vertical = 4.dp)
                )
            }
        }

        Spacer(Modifier.height(20.dp))
        Text("内容审核", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))
        if (audits.isEmpty()) Text("暂无待审核主题或回复")
        audits.forEach { a ->
            Card(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                AuditItemCard(a, scope, loadingState, messageState, statsState, reportsState, auditsState, usdtVipOrdersState, usdtSupportOrdersState, appAnalyticsState, sensitiveWordsState)
            }
        }

        Spacer(Modifier.height(20.dp))
        Text("敏感词管理", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            sensitiveInput,
            { onShortTextChange(sensitiveInputState, it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("输入敏感词") },
            singleLine = true
        )
        Spacer(Modifier.height(8.dp))
        Button(
            onClick = {
                val word = sensitiveInput.trim()
                if (word.isNotBlank() && !loading) {
                    // onClick checks loading again because `enabled` only takes effect after
                    // recomposition. A second tap before then would otherwise send the word twice.
                    loading = true
                    message = ""
                    // saveSensitiveWord reloads the lists on success, and with them the count
                    // shown below.
                    launchAdminAction(scope, loadingState, sensitiveInputState, messageState, statsState, reportsState, auditsState, usdtVipOrdersState, usdtSupportOrdersState, appAnalyticsState, sensitiveWordsState)
                }
            },
            enabled = sensitiveInput.trim().isNotBlank() && !loading
        ) { Text("添加敏感词") }
        Spacer(Modifier.height(12.dp))
        Text("已添加 ${sensitiveWords.size} 个敏感词", style = MaterialTheme.typography.titleSmall)
        if (sensitiveWords.isEmpty()) {
            Text(
                "暂无敏感词",
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        } else {
            Card(modifier = Modifier.fillMaxWidth().padding(top = 6.dp)) {
                SensitiveWordCard(sensitiveWordsState, scope, loadingState, messageState, statsState, reportsState, auditsState, usdtVipOrdersState, usdtSupportOrdersState, appAnalyticsState)
            }
        }

    }
}

@Composable
private fun ColumnScope.StatsCard(data: AdminStatsData) {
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
    stats: MutableState<AdminStatsData?>,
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
        val r = ApiClient.api.adminTopicAction(AdminTopicActionRequest(tid.value, op))
        // A server-supplied message always wins. The code only picks the fallback text, 0 meaning
        // success.
        message.value = r.message ?: if (r.code == 0) "操作成功" else "操作失败"
        // The admin data is reloaded only when the server reports code 0. On a non-zero code or an
        // exception the current lists are left as they were.
        if (r.code == 0) refresh(scope, message, stats, reports, audits, usdtVipOrders, usdtSupportOrders, appAnalytics, sensitiveWords)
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
    stats: MutableState<AdminStatsData?>,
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
    stats: MutableState<AdminStatsData?>,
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
    stats: MutableState<AdminStatsData?>,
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
    stats: MutableState<AdminStatsData?>,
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
    stats: MutableState<AdminStatsData?>,
    reports: MutableState<List<AdminReport>>,
    audits: MutableState<List<AdminAuditItem>>,
    usdtVipOrders: MutableState<List<AdminUsdtVipOrder>>,
    usdtSupportOrders: MutableState<List<AdminUsdtVipOrder>>,
    appAnalytics: MutableState<List<AppAnalyticsDay>>,
    sensitiveWords: MutableState<List<SensitiveWord>>
) {
    moderateThreadAction(scope, tid, message, operating, stats, reports, audits, usdtVipOrders, usdtSupportOrders, appAnalytics, sensitiveWords, "close")
}

fun openReportAction(
    scope: kotlinx.coroutines.CoroutineScope,
    tid: MutableState<String>,
    message: MutableState<String>,
    operating: MutableState<Boolean>,
    stats: MutableState<AdminStatsData?>,
    reports: MutableState<List<AdminReport>>,
    audits: MutableState<List<AdminAuditItem>>,
    usdtVipOrders: MutableState<List<AdminUsdtVipOrder>>,
    usdtSupportOrders: MutableState<List<AdminUsdtVipOrder>>,
    appAnalytics: MutableState<List<AppAnalyticsDay>>,
    sensitiveWords: MutableState<List<SensitiveWord>>,
) {
    // The "open" string selects the moderation action (reopening a closed thread). Every state
    // holder is forwarded as given, so moderateThreadAction can update any of the lists.
    moderateThreadAction(scope, tid, message, operating, stats, reports, audits, usdtVipOrders, usdtSupportOrders, appAnalytics, sensitiveWords, "open")
}

/**
 * Renders one report's id, subject, reporter and reason, with actions that update the shared list
 * states passed in.
 */
@Composable
private fun ColumnScope.ReportCard(
    report: AdminReport,
    scope: kotlinx.coroutines.CoroutineScope,
    busy: MutableState<Boolean>,
    feedback: MutableState<String>,
    stats: MutableState<AdminStatsData?>,
    reports: MutableState<List<AdminReport>>,
    audits: MutableState<List<AdminAuditItem>>,
    usdtVipOrders: MutableState<List<AdminUsdtVipOrder>>,
    usdtSupportOrders: MutableState<List<AdminUsdtVipOrder>>,
    appAnalytics: MutableState<List<AppAnalyticsDay>>,
    sensitiveWords: MutableState<List<SensitiveWord>>,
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
                onClick = { scope.launch { IgnoreReportAction(report, feedback, scope, stats, reports, audits, usdtVipOrders, usdtSupportOrders, appAnalytics, sensitiveWords).run() } },
                enabled = !isActionPending(busy),
                content = ComposableSingletonsAdminScreen.`lambda$1511079618`
            )
            // This differs from the ignore button only in the action it runs (the report is
            // marked resolved).
            Button(
                onClick = { scope.launch { ResolveReportAction(report, feedback, scope, stats, reports, audits, usdtVipOrders, usdtSupportOrders, appAnalytics, sensitiveWords).run() } },
                enabled = !isActionPending(busy),
                content = ComposableSingletonsAdminScreen.`lambda$688761988`
            )
        }
    }
}

// Long text input is capped at 500 characters.
private fun onLongTextChange(state: MutableState<String>, value: String) { setUsdtSupportInput(state, value.take(500)) }

/**
 * This is a plain function so a click handler can start the suspend work. It returns at once, and
 * the job is cancelled along with scope.
 */
private fun launchUsdtVipOrder(scope: CoroutineScope, order: AdminUsdtVipOrder, busyFlag: MutableState<Boolean>, reasonInput: MutableState<String>, noteInput: MutableState<String>, loading: MutableState<List<UsdtSupportMessage>>) { scope.launch { sendVipMessageAction(order, busyFlag, reasonInput, noteInput, loading) } }

@Composable
private fun ColumnScope.AuditItemCard(item: AdminAuditItem, scope: CoroutineScope, busyFlag: MutableState<Boolean>, message: MutableState<String>, stats: MutableState<AdminStatsData?>, reports: MutableState<List<AdminReport>>, audits: MutableState<List<AdminAuditItem>>, usdtVipOrders: MutableState<List<AdminUsdtVipOrder>>, usdtSupportOrders: MutableState<List<AdminUsdtVipOrder>>, appAnalytics: MutableState<List<AppAnalyticsDay>>, sensitiveWords: MutableState<List<SensitiveWord>>) {
    Column(Modifier.padding(12.dp)) {
        // Any type other than "thread" is shown as a reply, with both its pid and its tid.
        val itemTitle = if (item.type == "thread") "主题 #${item.tid}" else "回复 #${item.pid} · 主题 #${item.tid}"
        Text(itemTitle)
        Text(item.subject, maxLines = 3)
        Text("发布者：${item.author}", style = MaterialTheme.typography.bodySmall)
        Row(Modifier, Arrangement.spacedBy(8.dp), Alignment.Top) {
            // Both buttons are disabled while isActionPending(busyFlag) holds, which keeps a second click
            // from launching a parallel action on the same item.
            OutlinedButton(
                enabled = !isActionPending(busyFlag),
                onClick = remember(scope, item) { { launchApprove(scope, item, message, stats, reports, audits, usdtVipOrders, usdtSupportOrders, appAnalytics, sensitiveWords) } },
                content = ComposableSingletonsAdminScreen.`lambda$-170660559`,
            )
            Button(
                enabled = !isActionPending(busyFlag),
                onClick = remember(scope, item) { { launchReject(scope, item, message, stats, reports, audits, usdtVipOrders, usdtSupportOrders, appAnalytics, sensitiveWords) } },
                content = ComposableSingletonsAdminScreen.`lambda$2080903603`,
            )
        }
    }
}

/**
 * The scope is passed on too, so approveAudit can launch work in the same scope.
 */
private fun launchApprove(scope: CoroutineScope, item: AdminAuditItem, message: MutableState<String>, stats: MutableState<AdminStatsData?>, reports: MutableState<List<AdminReport>>, audits: MutableState<List<AdminAuditItem>>, usdtVipOrders: MutableState<List<AdminUsdtVipOrder>>, usdtSupportOrders: MutableState<List<AdminUsdtVipOrder>>, appAnalytics: MutableState<List<AppAnalyticsDay>>, sensitiveWords: MutableState<List<SensitiveWord>>) { scope.launch { approveAudit(item, message, scope, stats, reports, audits, usdtVipOrders, usdtSupportOrders, appAnalytics, sensitiveWords) } }

private fun launchReject(scope: CoroutineScope, item: AdminAuditItem, message: MutableState<String>, stats: MutableState<AdminStatsData?>, reports: MutableState<List<AdminReport>>, audits: MutableState<List<AdminAuditItem>>, usdtVipOrders: MutableState<List<AdminUsdtVipOrder>>, usdtSupportOrders: MutableState<List<AdminUsdtVipOrder>>, appAnalytics: MutableState<List<AppAnalyticsDay>>, sensitiveWords: MutableState<List<SensitiveWord>>) { scope.launch { rejectAudit(item, message, scope, stats, reports, audits, usdtVipOrders, usdtSupportOrders, appAnalytics, sensitiveWords) } }

// Short text input is capped at 50 characters.
private fun onShortTextChange(state: MutableState<String>, value: String) { setNewWord(state, value.take(50)) }

/**
 * This returns before saveSensitiveWord finishes, so any result shows up through the state holders.
 */
private fun launchAdminAction(scope: CoroutineScope, busyFlag: MutableState<Boolean>, reasonInput: MutableState<String>, message: MutableState<String>, stats: MutableState<AdminStatsData?>, reports: MutableState<List<AdminReport>>, audits: MutableState<List<AdminAuditItem>>, usdtVipOrders: MutableState<List<AdminUsdtVipOrder>>, usdtSupportOrders: MutableState<List<AdminUsdtVipOrder>>, appAnalytics: MutableState<List<AppAnalyticsDay>>, sensitiveWords: MutableState<List<SensitiveWord>>) { scope.launch { saveSensitiveWord(busyFlag, reasonInput, message, scope, stats, reports, audits, usdtVipOrders, usdtSupportOrders, appAnalytics, sensitiveWords) } }

// Body of the sensitive-word card: one row per word with a delete button.
@Composable
private fun ColumnScope.SensitiveWordCard(wordsState: MutableState<List<SensitiveWord>>, scope: CoroutineScope, busyState: MutableState<Boolean>, message: MutableState<String>, stats: MutableState<AdminStatsData?>, reportsState: MutableState<List<AdminReport>>, auditState: MutableState<List<AdminAuditItem>>, ordersState: MutableState<List<AdminUsdtVipOrder>>, supportOrdersState: MutableState<List<AdminUsdtVipOrder>>, analyticsState: MutableState<List<AppAnalyticsDay>>) {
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
                            // Any throwable from the removal ends the block here. The catch body is
                            // empty, so nothing but deleteSensitiveWord's own message is shown.
                            try {
                                // The removal runs before the reload, so the refreshed list no
                                // longer holds the deleted word. If the removal throws, no state
                                // is changed.
                                deleteSensitiveWord(word, message, scope, stats, reportsState, auditState, ordersState, supportOrdersState, analyticsState, wordsState)
                            } catch (e: Throwable) {
                            }
                        }
                    },
                    enabled = !busyState.value,
                    content = ComposableSingletonsAdminScreen.`lambda$-136199387`
                )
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

// True while an admin action is running, so the buttons that share the flag stay disabled.
private fun isActionPending(busy: MutableState<Boolean>): Boolean = busy.value

// 有用户留言的订单（VIP 或 C币充值）；选中后在下方查看并回复留言
@Composable
private fun ColumnScope.UsdtSupportOrderCard(order: AdminUsdtVipOrder, selectedOrder: MutableState<AdminUsdtVipOrder?>) {
    Column(Modifier.padding(12.dp)) {
        Text("${order.username} · ${if (order.purpose == "credit") "C币充值 ${order.creditAmount} C币" else "VIP 套餐 #${order.planId}"}")
        Text("订单 ${order.orderNo} · ${order.status}", style = MaterialTheme.typography.bodySmall)
        OutlinedButton(
            onClick = { setSelectedUsdtOrder(selectedOrder, order) },
            content = ComposableSingletonsAdminScreen.`lambda$1825497859`
        )
    }
}

// 选中订单的留言记录，以及管理员的回复
@Composable
private fun ColumnScope.VipMessageCard(
    order: AdminUsdtVipOrder,
    scope: CoroutineScope,
    operating: MutableState<Boolean>,
    vipReply: MutableState<String>,
    message: MutableState<String>,
    vipMessages: MutableState<List<UsdtSupportMessage>>
) {
    Column(Modifier.padding(12.dp)) {
        Text("与 ${order.username} 的订单留言（${order.orderNo}）", style = MaterialTheme.typography.titleSmall)
        if (vipMessages.value.isEmpty()) Text("暂无留言", color = MaterialTheme.colorScheme.onSurfaceVariant)
        vipMessages.value.forEach { item ->
            Text(if (item.sender == "admin") "我：${item.message}" else "用户：${item.message}", modifier = Modifier.padding(top = 6.dp))
        }
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            vipReply.value,
            { onLongTextChange(vipReply, it) },
            modifier = Modifier.fillMaxWidth(),
            label = ComposableSingletonsAdminScreen.`lambda$-1599301494`
        )
        Spacer(Modifier.height(8.dp))
        Button(
            onClick = { launchUsdtVipOrder(scope, order, operating, vipReply, message, vipMessages) },
            enabled = vipReply.value.trim().isNotBlank() && !operating.value,
            content = ComposableSingletonsAdminScreen.`lambda$1199980020`
        )
    }
}
