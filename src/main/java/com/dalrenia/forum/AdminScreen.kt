package com.dalrenia.forum

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun AdminScreen(onBack: () -> Unit) {
    // These states use remember, not rememberSaveable, so they reset whenever the composable
    // leaves composition or the activity is recreated.
    var stats by remember { mutableStateOf<AdminStatsData?>(null) }
    var reports by remember { mutableStateOf<List<AdminReport>>(emptyList()) }
    var audits by remember { mutableStateOf<List<AdminAuditItem>>(emptyList()) }
    var usdtVipOrders by remember { mutableStateOf<List<AdminUsdtVipOrder>>(emptyList()) }
    var usdtSupportOrders by remember { mutableStateOf<List<AdminUsdtVipOrder>>(emptyList()) }
    var selectedOrder by remember { mutableStateOf<AdminUsdtVipOrder?>(null) }
    var vipMessages by remember { mutableStateOf<List<UsdtSupportMessage>>(emptyList()) }
    var vipReply by remember { mutableStateOf("") }
    var appAnalytics by remember { mutableStateOf<List<AppAnalyticsDay>>(emptyList()) }
    var message by remember { mutableStateOf("") }
    var sensitiveWords by remember { mutableStateOf<List<SensitiveWord>>(emptyList()) }
    var sensitiveInput by remember { mutableStateOf("") }
    var topicId by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // 刷新 ADMIN 相关的数据
    fun refresh() {
        scope.launch {
            try {
                val response = ApiClient.api.getAdminOverview()
                if (response.code == 0 && response.data != null) {
                    stats = response.data.stats
                    reports = response.data.reports
                    audits = response.data.pendingContents
                    // Orders are shown newest first by createdAt, whatever order the server
                    // returns.
                    usdtVipOrders = response.data.usdtVipOrders.orEmpty().sortedByDescending { it.createdAt }
                    appAnalytics = response.data.appAnalytics.orEmpty()
                    sensitiveWords = response.data.sensitiveWords.orEmpty()
                } else {
                    // message is shared by loading, topic actions and sensitive words, so
                    // whichever finishes last decides the text shown.
                    message = response.message ?: "加载失败"
                }
            } catch (_: Exception) {
                message = "加载失败"
            }
            // This runs even when the overview request fails or throws, so support orders still
            // load on their own. Any failure here empties the list instead of keeping older
            // entries.
            try {
                // Only the first page of up to 50 orders is fetched, so older orders beyond that
                // never appear.
                val unified = ApiClient.api.getUnifiedPayList(type = "c", page = 1, size = 50)
                if (unified.code == 0) {
                    usdtSupportOrders = unified.data?.list?.sortedByDescending { it.createdAt } ?: emptyList()
                } else {
                    usdtSupportOrders = emptyList()
                }
            } catch (_: Exception) {
                usdtSupportOrders = emptyList()
            }
        }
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
                ReportCard(r)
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
                UsdtVipOrderCard(o)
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
                UsdtSupportOrderCard(o)
            }
        }
        selectedOrder?.let { selected ->
            // 选中订单后加载留言详情
            LaunchedEffect(selected.id) {
                try {
                    val res = ApiClient.api.getAdminUsdtVipMessages(orderId = selected.id)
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
                VipMessageCard(selected)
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
                AuditItemCard(a)
            }
        }

        Spacer(Modifier.height(20.dp))
        Text("敏感词管理", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            sensitiveInput,
            { sensitiveInput = it },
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
                    scope.launch {
                        try {
                            val response = ApiClient.api.addSensitiveWord(SensitiveWordRequest(word))
                            if (response.code == 0) {
                                message = "敏感词已添加"
                                sensitiveInput = ""
                                // Reloading the overview is what updates sensitiveWords, and with
                                // it the count shown below.
                                refresh()
                            } else {
                                message = response.message ?: "操作失败"
                            }
                        } catch (_: Exception) {
                            message = "操作失败，请检查网络"
                        } finally {
                            loading = false
                        }
                    }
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
                sensitiveWords.forEach { w ->
                    SensitiveWordCard(w)
                }
            }
        }

    }
}
