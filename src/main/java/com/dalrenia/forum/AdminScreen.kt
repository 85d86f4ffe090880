/*
 * Builds two Compose admin screens and the top-level helpers and cards they use. The first
 * AdminScreen keeps its lists in MutableState holders made with remember and passes the holders
 * themselves to cards and launch helpers, so a card can run a request in the screen's coroutine
 * scope and write to any list. The second AdminScreen reads a server address and token from
 * SharedPreferences and loads users, posts, replies, orders, keys and settings through usdtApi. It
 * polls every five seconds and switches between a users tab, a key tab and a package-upgrade tab.
 * In both screens, requests run in launched coroutines, and wherever a loading or busy flag is
 * passed, the matching buttons are disabled while it is true.
 */
package com.dalrenia.forum

import android.content.SharedPreferences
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
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Moderation screen in one scrolling column: topic actions, pending reports, VIP orders and user
 * payment messages, app statistics, content audits and sensitive words. The data is loaded once on
 * entry through refresh, and again after each topic action that succeeds.
 */
@Composable
fun AdminScreen(onBack: () -> Unit) {
    // These states use remember, not rememberSaveable, so they reset whenever the composable
    // leaves composition or the activity is recreated. The cards and actions get the state
    // holders (xState) themselves.
    val statsState = remember { mutableStateOf<AdminStatsData?>(null) }
    // Each holder below is paired with a by-delegate for reading in this composable, while the
    // holder object itself is what gets passed down. Children write through it, and reads here
    // pick up the new value on the next recomposition.
    val stats by statsState
    val reportsState = remember { mutableStateOf<List<AdminReport>>(emptyList()) }
    val reports by reportsState
    val auditsState = remember { mutableStateOf<List<AdminAuditItem>>(emptyList()) }
    val audits by auditsState
    val usdtVipOrdersState = remember { mutableStateOf<List<AdminUsdtVipOrder>>(emptyList()) }
    val usdtVipOrders by usdtVipOrdersState
    val usdtSupportOrdersState = remember { mutableStateOf<List<AdminUsdtVipOrder>>(emptyList()) }
    val usdtSupportOrders by usdtSupportOrdersState
    // Set by the support-order cards. While it is non-null, the messages card near the bottom is
    // shown and the messages of that order are loaded.
    val selectedOrderState = remember { mutableStateOf<AdminUsdtVipOrder?>(null) }
    val selectedOrder by selectedOrderState
    // Holds the messages of the selected order only. It is not emptied when another order is
    // picked, so the previous list stays visible until the new load replaces it.
    val vipMessagesState = remember { mutableStateOf<List<UsdtSupportMessage>>(emptyList()) }
    var vipMessages by vipMessagesState
    // Reply draft for the messages card. It is one holder for every order, so text typed for one
    // order is still there after selecting another.
    val vipReplyState = remember { mutableStateOf("") }
    val appAnalyticsState = remember { mutableStateOf<List<AppAnalyticsDay>>(emptyList()) }
    val appAnalytics by appAnalyticsState
    // One feedback line for every section on this screen. An empty or blank value hides it,
    // because of the isNotBlank check under the topic buttons.
    val messageState = remember { mutableStateOf("") }
    var message by messageState
    val sensitiveWordsState = remember { mutableStateOf<List<SensitiveWord>>(emptyList()) }
    val sensitiveWords by sensitiveWordsState
    val sensitiveInputState = remember { mutableStateOf("") }
    val sensitiveInput by sensitiveInputState
    // Plain local state read only by the topic buttons. Any text is accepted, and
    // performTopicAction only trims it before sending.
    var topicId by remember { mutableStateOf("") }
    // Shared busy flag. The topic buttons, the report, audit and sensitive-word buttons, the
    // add-word button and the reply button all read it, so while it is true every one of them is
    // disabled.
    val loadingState = remember { mutableStateOf(false) }
    var loading by loadingState
    val scope = rememberCoroutineScope()

    // 刷新 ADMIN 相关的数据：每一部分单独请求，一部分失败不影响其他部分
    fun refresh() {
        // Local wrapper, so callers do not have to pass the nine arguments. It forwards the screen
        // scope, the feedback holder and every list holder, but not loadingState,
        // selectedOrderState or vipMessagesState.
        refresh(scope, messageState, statsState, reportsState, auditsState, usdtVipOrdersState, usdtSupportOrdersState, appAnalyticsState, sensitiveWordsState)
    }

    // 主题管理操作
    fun performTopicAction(id: String, action: String) {
        // The flag is raised before the coroutine is launched, so the buttons turn disabled on the
        // next recomposition without waiting for the coroutine to be dispatched.
        loading = true
        // Clearing the old text hides the feedback line while the request is running, so a stale
        // result is not shown next to a new action.
        message = ""
        scope.launch {
            try {
                // The ID is only trimmed here, never checked. An empty or non-numeric entry is
                // still sent, and the server's reply decides the message shown.
                val response = ApiClient.api.adminTopicAction(AdminTopicActionRequest(id.trim(), action))
                // A code of 0 means success. In both branches the server's own message takes
                // precedence over the local fallback text.
                if (response.code == 0) {
                    message = response.message ?: "操作成功"
                    // The reload runs only after a success, so a rejected or failed action leaves
                    // every list as it was.
                    refresh()
                } else {
                    message = response.message ?: "操作失败"
                }
            } catch (_: Exception) {
                // Any exception ends up here with the same text, whether it came from the network,
                // from parsing or from anything else inside the try block.
                message = "操作失败，请检查网络"
            } finally {
                // finally clears the flag on success, on a server error and on an exception alike,
                // so the buttons always become usable again.
                loading = false
            }
        }
    }

    // Keyed on Unit, so the first load runs once each time this screen enters composition and not
    // on every recomposition.
    LaunchedEffect(Unit) {
        refresh()
    }

    // widthIn(max = 600.dp) caps the width on wide screens. padding comes before verticalScroll,
    // so the 16.dp margin sits outside the scrolling content.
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
                // The card appears only once statsState holds data. Before that the whole block,
                // including its spacer, is skipped.
                StatsCard(s)
            }
            Spacer(Modifier.height(12.dp))
        }

        // Unlike the field that tidInputFilter serves, this one applies no digit filter, so
        // letters and spaces reach performTopicAction unchanged.
        OutlinedTextField(
            topicId,
            { topicId = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("主题编号") },
            singleLine = true
        )
        Spacer(Modifier.height(8.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each row pairs an action with its inverse. Every button sends its fixed action
            // string together with the current topicId, and all of them are disabled while loading
            // is true.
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
        // The blank check hides the line before any action has run and also while a topic action
        // is running, because performTopicAction empties message first.
        if (message.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(message, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }

        Spacer(Modifier.height(20.dp))
        Text("待处理举报", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))
        // The placeholder and the list are mutually exclusive only through this condition. For an
        // empty list the forEach below draws nothing.
        if (reports.isEmpty()) Text("暂无待处理举报")
        reports.forEach { r ->
            Card(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                // The card gets the holders rather than their values, so the actions it launches
                // can write the feedback text and the lists directly.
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
                // Unlike the support-order cards below, each VIP order card also gets the loading
                // flag, the selection holder and every list holder.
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
                // These cards only set the selection. Loading and replying happen in the
                // selectedOrder block just below.
                UsdtSupportOrderCard(o, selectedOrderState)
            }
        }
        selectedOrder?.let { selected ->
            // 选中订单后加载留言详情
            LaunchedEffect(selected.id) {
                // Keyed on the order id. Picking another order cancels a load still running for
                // the previous one and starts a new one, while re-selecting the same order does
                // not reload.
                try {
                    val res = ApiClient.api.getAdminUsdtVipMessages(id = selected.id)
                    if (res.code == 0) {
                        // A null data object or a null list counts as no messages, and gives an
                        // empty list.
                        vipMessages = res.data?.list ?: emptyList()
                    } else {
                        vipMessages = emptyList()
                        // On a server error the list is emptied and the server text is shown. On
                        // an exception (below) only the message is set, and the list keeps what it
                        // held.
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
                // The card reads and writes the reply draft and the message list through their
                // holders, and the loading flag is passed as its busy state.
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
        // The value is written through onShortTextChange, because sensitiveInput is a read-only
        // delegate in this composable.
        OutlinedTextField(
            sensitiveInput,
            { onShortTextChange(sensitiveInputState, it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("输入敏感词") },
            singleLine = true
        )
        Spacer(Modifier.height(8.dp))
        // The onClick repeats the enabled test using the values at click time, so a click that
        // lands just as loading turns true starts nothing.
        Button(
            onClick = {
                val word = sensitiveInput.trim()
                if (word.isNotBlank() && !loading) {
                    // loading is raised here, before the launch. The helper then receives
                    // loadingState as its busy flag.
                    loading = true
                    message = ""
                    // saveSensitiveWord reloads the lists on success, and with them the count
                    // shown below.
                    launchSaveSensitiveWord(scope, loadingState, sensitiveInputState, messageState, statsState, reportsState, auditsState, usdtVipOrdersState, usdtSupportOrdersState, appAnalyticsState, sensitiveWordsState)
                }
            },
            enabled = sensitiveInput.trim().isNotBlank() && !loading
        ) { Text("添加敏感词") }
        Spacer(Modifier.height(12.dp))
        // The count reads sensitiveWords.size, so it follows every replacement of
        // sensitiveWordsState, whichever code makes it.
        Text("已添加 ${sensitiveWords.size} 个敏感词", style = MaterialTheme.typography.titleSmall)
        if (sensitiveWords.isEmpty()) {
            Text(
                "暂无敏感词",
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        } else {
            Card(modifier = Modifier.fillMaxWidth().padding(top = 6.dp)) {
                // The card gets the words holder as its first argument and no input state. Each of
                // its rows offers deletion of a single word.
                SensitiveWordCard(sensitiveWordsState, scope, loadingState, messageState, statsState, reportsState, auditsState, usdtVipOrdersState, usdtSupportOrdersState, appAnalyticsState)
            }
        }

    }
}

/**
 * Order and account back office. State for every tab lives in remembered vars, the local suspend
 * functions below call usdtApi and write those vars, and LaunchedEffects start the loads, the
 * polling loop and the toasts. ExperimentalMaterial3Api is opted in for the Material 3 components
 * used here that need it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdminScreen(
    prefs: SharedPreferences,
    notificationManager: NotificationManager,
    onToast: (String) -> Unit
) {
    // Read on every recomposition and not remembered. A changed value restarts the LaunchedEffects
    // keyed on it, and orEmpty turns a null from getString into an empty string.
    val baseUrl = prefs.getString("baseUrl", BuildConfig.DEFAULT_BASE_URL).orEmpty()
    // With an empty token, each load function returns at once without touching any state.
    val token = prefs.getString("token", "").orEmpty()
    val theme = rememberThemePalette()
    val context = LocalContext.current
    // Shared by loadAdminData and loadUsers. It only shows the 加载中 text and disables nothing.
    var isLoading by remember { mutableStateOf(false) }
    var isKeysLoading by remember { mutableStateOf(false) }
    // error is shown inline in the danger colour, while message goes to onToast through the effect
    // keyed on message.
    var error by remember { mutableStateOf<String?>(null) }
    // Set to null before most actions, so the toast effect sees a change even when the next result
    // text is the same as the last.
    var message by remember { mutableStateOf<String?>(null) }
    var users by remember { mutableStateOf(listOf<UserProfile>()) }
    var keys by remember { mutableStateOf(listOf<AdminKeyItem>()) }
    var posts by remember { mutableStateOf(listOf<ForumItem>()) }
    var replies by remember { mutableStateOf(listOf<ReplyItem>()) }
    var usdtOrders by remember { mutableStateOf(listOf<AdminUsdtVipOrder>()) }
    // Messages of the order loaded or replied to last. It is one list for the whole screen, not
    // one per order.
    var orderMessages by remember { mutableStateOf(listOf<UsdtSupportMessage>()) }
    var selectedOrder by remember { mutableStateOf<AdminUsdtVipOrder?>(null) }
    var orderReplyText by remember { mutableStateOf("") }
    // Disables the reply, mark-paid and reject buttons while an order request is running.
    var isOrderBusy by remember { mutableStateOf(false) }
    // The parsed advanced config is stored here, but only advancedRaw, its pretty-printed form, is
    // displayed.
    var advancedConfig by remember { mutableStateOf(AdminAdvancedConfig()) }
    var advancedRaw by remember { mutableStateOf("") }
    var isAdvancedLoading by remember { mutableStateOf(false) }
    var advancedError by remember { mutableStateOf<String?>(null) }
    var isAdvancedSaving by remember { mutableStateOf(false) }
    var isEditingAdvancedRaw by remember { mutableStateOf(false) }
    var configUpgradeWechatVipQr by remember { mutableStateOf("") }
    var configUpgradeAlipayVipQr by remember { mutableStateOf("") }
    var configUpgradeWechatCreditQr by remember { mutableStateOf("") }
    var configUpgradeAlipayCreditQr by remember { mutableStateOf("") }
    var configUpgradeImportText by remember { mutableStateOf("") }
    // Starts true, so preview and execute send a dry-run flag of true until the 试运行 chip is
    // switched off.
    var configUpgradeDryRun by remember { mutableStateOf(true) }
    var configUpgradeOverwrite by remember { mutableStateOf(false) }
    var configUpgradeLoading by remember { mutableStateOf(false) }
    var configUpgradeMessage by remember { mutableStateOf<String?>(null) }
    var configUpgradeVipRpd by remember { mutableStateOf("") }
    var configUpgradeCreditYuan by remember { mutableStateOf("") }
    var configUpgradeCreditCoin by remember { mutableStateOf("") }
    var voiceConfigJson by remember { mutableStateOf("") }
    var voiceConfigLoading by remember { mutableStateOf(false) }
    var voiceConfigMessage by remember { mutableStateOf<String?>(null) }
    var upgradeConfigJson by remember { mutableStateOf("") }
    var upgradeConfigLoading by remember { mutableStateOf(false) }
    var upgradeConfigMessage by remember { mutableStateOf<String?>(null) }
    // Holds one of the three tab titles. The effects, the polling loop and the when below all
    // compare against these exact strings, so renaming a tab means changing every one of them.
    var adminTab by remember { mutableStateOf("活跃用户") }
    var userSearch by remember { mutableStateOf("") }
    var vipUserId by remember { mutableStateOf("") }
    // Kept as text, and converted by approveVip with toIntOrNull at send time.
    var vipDays by remember { mutableStateOf("30") }
    // Each confirm* var holds at most one armed ID for a two-step delete or ban. Arming another
    // row replaces the armed ID.
    var confirmUserId by remember { mutableStateOf<String?>(null) }
    var confirmKey by remember { mutableStateOf<String?>(null) }
    var confirmPostId by remember { mutableStateOf<String?>(null) }
    // Once set, it stays until the next reset replaces it, so the temporary password remains
    // visible on the users tab.
    var resetResult by remember { mutableStateOf<AdminResetPasswordResult?>(null) }
    // Only read by the polling loop and the pause button, and it starts true, so polling is active
    // from the start.
    var autoRefreshRunning by remember { mutableStateOf(true) }
    var adminViewCollapsed by remember { mutableStateOf(false) }
    var adminEnterWarningVisible by remember { mutableStateOf(true) }
    // Unlike the other state here, this uses rememberSaveable, so the expanded QR section survives
    // configuration changes.
    var showUpgradeQrSettings by rememberSaveable { mutableStateOf(false) }

    // 判断是否有订单从待支付变为其他状态
    fun pendingOrderStatusChanged(previous: List<AdminUsdtVipOrder>, current: List<AdminUsdtVipOrder>): Boolean {
        // Maps each orderNo to its previous status. For a duplicate orderNo, associate keeps the
        // last one.
        val previousPending = previous.associate { it.orderNo to it.status }
        // The previous status must equal "pending" exactly, while the current one is compared
        // after uppercase. Previous pending with current paid gives "PAID", which differs, so the
        // result is true. An order missing from the previous list maps to null and never counts.
        return current.any { order ->
            previousPending[order.orderNo] == "pending" && order.status.uppercase() != "PENDING"
        }
    }

    // notifyOrderStatus=false suppresses the order-status notification for this load only;
    // the lists are still replaced.
    suspend fun loadAdminData(notifyOrderStatus: Boolean = true) {
        // The early return leaves isLoading and error untouched, so the screen keeps its last
        // state.
        if (baseUrl.isBlank() || token.isBlank()) return
        isLoading = true
        error = null
        // Inside runCatching, error(...) throws an IllegalStateException for a response with ok
        // false. A server refusal and a transport failure therefore both reach onFailure, and
        // apiErrorMessage gets the throwable.
        runCatching {
            usdtApi.adminData(baseUrl, token).also { response ->
                if (!response.ok) error(response.error ?: "加载管理后台失败")
            }
        }.onSuccess { response ->
            val previousOrders = usdtOrders
            // previousOrders was taken just above, before usdtOrders is replaced, because
            // pendingOrderStatusChanged needs the old list.
            users = response.data.users
            posts = response.data.posts
            replies = response.data.replies
            usdtOrders = response.data.usdtOrders
            // The check runs only when notifications were asked for. An order that first shows up
            // already non-pending sends no notification.
            if (notifyOrderStatus && pendingOrderStatusChanged(previousOrders, response.data.usdtOrders)) {
                notificationManager.notifyOrderStatusChanged(context)
            }
        }.onFailure {
            error = apiErrorMessage(it, "加载管理后台失败")
        }
        // Placed after runCatching, so the flag clears on both success and failure.
        isLoading = false
    }

    // Uses its own isKeysLoading flag, so a key load and an admin-data load can overlap without
    // one hiding the other's indicator. error is still shared.
    suspend fun loadKeys() {
        if (baseUrl.isBlank() || token.isBlank()) return
        isKeysLoading = true
        error = null
        runCatching {
            usdtApi.listKeys(baseUrl, token).also { response ->
                if (!response.ok) error(response.error ?: "加载卡密失败")
            }
        }.onSuccess { response ->
            keys = response.data.keys
        }.onFailure {
            error = apiErrorMessage(it, "加载卡密失败")
        }
        isKeysLoading = false
    }

    // Replaces only users; posts, replies and orders stay as they are. The next poll on this tab
    // calls loadAdminData, which overwrites users with whatever adminData returns.
    suspend fun loadUsers(query: String) {
        if (baseUrl.isBlank() || token.isBlank()) return
        isLoading = true
        error = null
        runCatching {
            usdtApi.listUsers(baseUrl, token, query).also { response ->
                if (!response.ok) error(response.error ?: "加载用户列表失败")
            }
        }.onSuccess { response ->
            users = response.data.users
        }.onFailure {
            error = apiErrorMessage(it, "加载用户列表失败")
        }
        isLoading = false
    }

    suspend fun loadOrderMessages(order: AdminUsdtVipOrder) {
        if (baseUrl.isBlank() || token.isBlank()) return
        isOrderBusy = true
        error = null
        runCatching {
            usdtApi.listOrderMessages(baseUrl, token, order.orderNo).also { response ->
                if (!response.ok) error(response.error ?: "加载订单留言失败")
            }
        }.onSuccess { response ->
            orderMessages = response.data.messages
            // Patches only the list entry for this order, so its summary card shows the new count
            // and preview. With no messages, the count becomes 0 and both last* fields become
            // null.
            usdtOrders = usdtOrders.map { item ->
                if (item.orderNo == order.orderNo) item.copy(
                    messageCount = response.data.messages.size,
                    lastMessageAt = response.data.messages.lastOrNull()?.dateline,
                    lastMessagePreview = response.data.messages.lastOrNull()?.message
                ) else item
            }
            // The passed order, not the patched list copy, becomes the selection. Its orderNo does
            // not change, so the effect keyed on it does not run again.
            selectedOrder = order
        }.onFailure {
            error = apiErrorMessage(it, "加载订单留言失败")
        }
        isOrderBusy = false
    }

    suspend fun sendOrderReply(order: AdminUsdtVipOrder) {
        isOrderBusy = true
        error = null
        message = null
        runCatching {
            // The text is trimmed before sending. The send button is enabled only when the trimmed
            // text is non-blank and no order request is running.
            usdtApi.sendAdminOrderReply(baseUrl, token, order.orderNo, orderReplyText.trim()).also { response ->
                if (!response.ok) error(response.error ?: "发送回复失败")
            }
        }.onSuccess { response ->
            orderReplyText = ""
            // The draft above is cleared only on success, so after a failure it stays in the field
            // for another try.
            message = response.data.message ?: "回复已发送"
            // Prefers the copy in usdtOrders, which may have newer fields than the order captured
            // by the button, and falls back to the passed order when no entry matches. Either way
            // the count and preview come from the returned messages.
            val refreshed = usdtOrders.find { it.orderNo == order.orderNo }?.copy(
                messageCount = response.data.messages.size,
                lastMessageAt = response.data.messages.lastOrNull()?.dateline,
                lastMessagePreview = response.data.messages.lastOrNull()?.message
            ) ?: order.copy(
                messageCount = response.data.messages.size,
                lastMessageAt = response.data.messages.lastOrNull()?.dateline,
                lastMessagePreview = response.data.messages.lastOrNull()?.message
            )
            // The selection is replaced with the same orderNo, so the messages effect is not
            // restarted.
            selectedOrder = refreshed
            orderMessages = response.data.messages
            // With an empty usdtOrders, the refreshed order becomes the only entry. If the list is
            // non-empty but has no entry with this orderNo, map changes nothing and the order is
            // not added.
            usdtOrders = if (usdtOrders.isNotEmpty()) {
                usdtOrders.map { item ->
                    if (item.orderNo == refreshed.orderNo) refreshed else item
                }
            } else {
                listOf(refreshed)
            }
        }.onFailure {
            error = apiErrorMessage(it, "发送回复失败")
        }
        isOrderBusy = false
    }

    suspend fun updateSelectedOrderStatus(order: AdminUsdtVipOrder, status: String) {
        isOrderBusy = true
        error = null
        message = null
        runCatching {
            usdtApi.updateAdminOrderStatus(baseUrl, token, order.orderNo, status).also { response ->
                if (!response.ok) error(response.error ?: "更新订单状态失败")
            }
        }.onSuccess { response ->
            usdtOrders = usdtOrders.map { item -> if (item.orderNo == response.data.order.orderNo) response.data.order else item }
            // The list entry is matched by the orderNo the server returned. If that equals the old
            // one, the selection keeps the same key and the messages effect does not reload.
            selectedOrder = response.data.order
            // The fallback depends only on the requested status: "paid" gives the paid text, and
            // any other status gives the rejected text.
            message = response.data.message ?: if (status == "paid") "订单已标记为已支付" else "订单已拒绝"
        }.onFailure {
            error = apiErrorMessage(it, "更新订单状态失败")
        }
        isOrderBusy = false
    }

    // Sends the negation of the flag as currently displayed, then reloads everything. That reload
    // uses the default notifyOrderStatus=true.
    suspend fun toggleAdmin(user: UserProfile) {
        // Both feedback fields are cleared before the call, so text from an earlier action does
        // not stay on screen during this one.
        message = null
        error = null
        runCatching {
            usdtApi.setAdmin(baseUrl, token, user.userId, !user.isAdmin).also { response ->
                if (!response.ok) error(response.error ?: "设置管理员失败")
            }
        }.onSuccess { response ->
            message = response.data.message ?: "管理员权限已更新"
            loadAdminData()
        }.onFailure {
            error = apiErrorMessage(it, "设置管理员失败")
        }
    }

    // Same pattern as toggleAdmin: it sends the opposite of isEnabled as currently displayed, then
    // reloads everything with notifications on.
    suspend fun toggleEnabled(user: UserProfile) {
        message = null
        error = null
        runCatching {
            usdtApi.setUserEnabled(baseUrl, token, user.userId, !user.isEnabled).also { response ->
                if (!response.ok) error(response.error ?: "设置用户状态失败")
            }
        }.onSuccess { response ->
            message = response.data.message ?: "用户状态已更新"
            loadAdminData()
        }.onFailure {
            error = apiErrorMessage(it, "设置用户状态失败")
        }
    }

    // The request is chosen from the displayed isVip flag. Both branches throw on ok false, so
    // either failure reaches onFailure.
    suspend fun toggleVip(user: UserProfile) {
        message = null
        error = null
        runCatching {
            // A VIP user gets setVipDays with 0. A non-VIP user gets approveVip with a fixed 30
            // days, not the value in the vipDays field.
            if (user.isVip) {
                usdtApi.setVipDays(baseUrl, token, user.userId, 0).also { response ->
                    if (!response.ok) error(response.error ?: "取消 VIP 失败")
                }
            } else {
                usdtApi.approveVip(baseUrl, token, user.userId, 30).also { response ->
                    if (!response.ok) error(response.error ?: "开通 VIP 失败")
                }
            }
        }.onSuccess { response ->
            message = response.data.message ?: "VIP 状态已更新"
            loadAdminData()
        }.onFailure {
            error = apiErrorMessage(it, "VIP 操作失败")
        }
    }

    suspend fun approveVip() {
        // Unlike the toggles, message is not cleared first. If the new text equals the previous
        // one, the toast effect does not fire again.
        error = null
        runCatching {
            // A blank user ID is sent as null, and a day count that is not a whole number is sent
            // as null. For example "30" gives 30, while "30天" or "" gives null.
            usdtApi.approveVip(baseUrl, token, vipUserId.ifBlank { null }, vipDays.toIntOrNull()).also { response ->
                if (!response.ok) error(response.error ?: "开通 VIP 失败")
            }
        }.onSuccess { response ->
            vipUserId = ""
            // Only the user ID field was cleared on success. vipDays keeps its value for the next
            // grant.
            message = response.data.message ?: "VIP 已开通"
            loadAdminData()
        }.onFailure {
            error = apiErrorMessage(it, "开通 VIP 失败")
        }
    }

    suspend fun resetPassword(user: UserProfile) {
        error = null
        runCatching {
            usdtApi.adminResetPassword(baseUrl, token, user.userId).also { response ->
                if (!response.ok) error(response.error ?: "重置密码失败")
            }
        }.onSuccess { response ->
            resetResult = response.data
            // resetResult was set just above and is never cleared here, so the 临时密码 line stays
            // until another reset.
            message = response.data.message ?: "临时密码已生成"
        }.onFailure {
            error = apiErrorMessage(it, "重置密码失败")
        }
    }

    // Called only from the confirm button, which clears confirmUserId before launching, so the
    // confirm state is gone before the request finishes.
    suspend fun deleteUser(user: UserProfile) {
        message = null
        error = null
        runCatching {
            usdtApi.deleteUser(baseUrl, token, user.userId).also { response ->
                if (!response.ok) error(response.error ?: "删除用户失败")
            }
        }.onSuccess { response ->
            message = response.data.message ?: "用户已删除"
            loadAdminData()
        }.onFailure {
            error = apiErrorMessage(it, "删除用户失败")
        }
    }

    // Called only after the two-step confirm on the key tab.
    suspend fun banKey(row: AdminKeyItem) {
        message = null
        error = null
        runCatching {
            usdtApi.banKey(baseUrl, token, row.cardKey).also { response ->
                if (!response.ok) error(response.error ?: "封禁卡密失败")
            }
        }.onSuccess { response ->
            message = response.data.message ?: "卡密已封禁"
            // Reloads only the key list and not the admin data, so user and order lists are not
            // refreshed by a ban.
            loadKeys()
        }.onFailure {
            error = apiErrorMessage(it, "封禁卡密失败")
        }
    }

    // Called only from the armed 确认删除 button. On success the whole admin data set is reloaded,
    // which drops the deleted post from the list.
    suspend fun deletePost(post: ForumItem) {
        message = null
        error = null
        runCatching {
            usdtApi.deletePost(baseUrl, token, post.postId).also { response ->
                if (!response.ok) error(response.error ?: "删除帖子失败")
            }
        }.onSuccess { response ->
            message = response.data.message ?: "帖子已删除"
            loadAdminData()
        }.onFailure {
            error = apiErrorMessage(it, "删除帖子失败")
        }
    }

    suspend fun loadConfigUpgradeSettings() {
        if (baseUrl.isBlank() || token.isBlank()) return
        configUpgradeLoading = true
        configUpgradeMessage = null
        runCatching {
            usdtApi.configUpgradeSettings(baseUrl, token).also { response ->
                if (!response.ok) error(response.error ?: "读取整合包升级配置失败")
            }
        }.onSuccess { response ->
            val d = response.data
            // The server values overwrite anything typed into the fields that was not saved yet.
            configUpgradeWechatVipQr = d.wechatQrUrl
            configUpgradeAlipayVipQr = d.alipayQrUrl
            configUpgradeWechatCreditQr = d.wechatCreditQrUrl
            configUpgradeAlipayCreditQr = d.alipayCreditQrUrl
            configUpgradeVipRpd = d.vipRmbPerDay
            configUpgradeCreditYuan = d.creditExchangeRmbAmount
            configUpgradeCreditCoin = d.creditExchangeDefaultCoins
            // The result text goes to configUpgradeMessage and not message, so reading shows no
            // toast.
            configUpgradeMessage = "配置已读取"
        }.onFailure {
            configUpgradeMessage = apiErrorMessage(it, "读取整合包升级配置失败")
        }
        configUpgradeLoading = false
    }

    // Only the configUpgrade* fields are read here; error is cleared, but on failure the text goes
    // to configUpgradeMessage.
    suspend fun saveConfigUpgradeDefaults(clearFields: Boolean) {
        configUpgradeLoading = true
        configUpgradeMessage = null
        error = null
        runCatching {
            // With clearFields true, every field is sent as null whatever has been typed.
            // Otherwise each field is trimmed and a blank result becomes null: " 1.5 " is sent as
            // "1.5", and "  " as null.
            usdtApi.saveConfigUpgradeSettings(
                baseUrl, token,
                ConfigUpgradeSettingsData(
                    wechatQrUrl = if (clearFields) null else configUpgradeWechatVipQr.trim().ifBlank { null },
                    alipayQrUrl = if (clearFields) null else configUpgradeAlipayVipQr.trim().ifBlank { null },
                    wechatCreditQrUrl = if (clearFields) null else configUpgradeWechatCreditQr.trim().ifBlank { null },
                    alipayCreditQrUrl = if (clearFields) null else configUpgradeAlipayCreditQr.trim().ifBlank { null },
                    vipRmbPerDay = if (clearFields) null else configUpgradeVipRpd.trim().ifBlank { null },
                    creditExchangeRmbAmount = if (clearFields) null else configUpgradeCreditYuan.trim().ifBlank { null },
                    creditExchangeDefaultCoins = if (clearFields) null else configUpgradeCreditCoin.trim().ifBlank { null }
                )
            ).also { response ->
                if (!response.ok) error(response.error ?: "保存失败")
            }
        }.onSuccess {
            // The local fields are emptied only after the server accepted the clear, so a failed
            // clear keeps the typed values.
            if (clearFields) {
                configUpgradeWechatVipQr = ""; configUpgradeAlipayVipQr = ""
                configUpgradeWechatCreditQr = ""; configUpgradeAlipayCreditQr = ""
                configUpgradeVipRpd = ""; configUpgradeCreditYuan = ""; configUpgradeCreditCoin = ""
            }
            configUpgradeMessage = if (clearFields) "已清空当前收款与兑换默认字段" else "已保存"
        }.onFailure {
            configUpgradeMessage = apiErrorMessage(it, "保存失败")
        }
        configUpgradeLoading = false
    }

    // Only the import text and the two chip flags are sent. The result goes to
    // configUpgradeMessage, so no toast is shown.
    suspend fun previewConfigUpgrade() {
        configUpgradeLoading = true
        configUpgradeMessage = null
        error = null
        runCatching {
            // The import text is sent untrimmed, exactly as typed in the field.
            usdtApi.previewConfigUpgradeImport(baseUrl, token, configUpgradeImportText, configUpgradeDryRun, configUpgradeOverwrite).also { response ->
                if (!response.ok) error(response.error ?: "预览失败")
            }
        }.onSuccess { response ->
            configUpgradeMessage = response.data.message ?: "导入完成"
        }.onFailure {
            configUpgradeMessage = apiErrorMessage(it, "预览失败")
        }
        configUpgradeLoading = false
    }

    // Same request shape as previewConfigUpgrade, but through the execute call.
    suspend fun executeConfigUpgrade() {
        configUpgradeLoading = true
        configUpgradeMessage = null
        error = null
        runCatching {
            // Here the response data may be null, and in that case the fallback 执行完成 is shown.
            usdtApi.executeConfigUpgradeImport(baseUrl, token, configUpgradeImportText, configUpgradeDryRun, configUpgradeOverwrite).also { response ->
                if (!response.ok) error(response.error ?: "执行失败")
            }
        }.onSuccess { response ->
            configUpgradeMessage = response.data?.message ?: "执行完成"
        }.onFailure {
            configUpgradeMessage = apiErrorMessage(it, "执行失败")
        }
        configUpgradeLoading = false
    }

    // First load with notifications off. It runs again whenever baseUrl or token changes.
    LaunchedEffect(baseUrl, token) {
        // Passing false means a reload caused by a changed address or token never posts an
        // order-status notification.
        loadAdminData(false)
    }

    // Two effects share these keys. This one loads the key list or the upgrade settings each time
    // their tab is opened.
    LaunchedEffect(adminTab, baseUrl, token) {
        if (adminTab == "卡密管理") loadKeys()
        if (adminTab == "整合包升级") {
            loadConfigUpgradeSettings()
        }
    }

    // Loads the advanced config only while the users tab is selected. Leaving that tab clears
    // advancedError and the edit flag but keeps advancedRaw, so the old text shows again on return
    // until the reload finishes.
    LaunchedEffect(adminTab, baseUrl, token) {
        if (adminTab != "活跃用户") {
            advancedError = null
            isEditingAdvancedRaw = false
            return@LaunchedEffect
        }
        // This check comes after the tab check, so leaving the tab resets its flags even without a
        // token.
        if (baseUrl.isBlank() || token.isBlank()) return@LaunchedEffect
        isAdvancedLoading = true
        advancedError = null
        runCatching {
            usdtApi.getAdvancedConfig(baseUrl, token).also { response ->
                if (!response.ok) error(response.error ?: "加载高级配置失败")
            }
        }.onSuccess { response ->
            advancedConfig = response.data.config
            // The displayed text is re-serialized from the parsed config, not the server's raw
            // text.
            advancedRaw = usdtApi.prettyJson(response.data.config)
        }.onFailure {
            advancedError = apiErrorMessage(it, "加载高级配置失败")
        }
        isAdvancedLoading = false
    }

    suspend fun saveVoiceToGemini() {
        voiceConfigLoading = true
        voiceConfigMessage = null
        runCatching {
            // The JSON text is sent as typed, with no trimming or checking here.
            usdtApi.saveVoiceConfig(baseUrl, token, voiceConfigJson).also { response ->
                if (!response.ok) error(response.error ?: "保存失败")
            }
        }.onSuccess { response ->
            voiceConfigMessage = response.data.message ?: "语音转文字配置已保存到 gemini.json"
        }.onFailure {
            voiceConfigMessage = apiErrorMessage(it, "保存失败")
        }
        voiceConfigLoading = false
    }

    // Same pattern as saveVoiceToGemini, with its own loading flag and result message.
    suspend fun saveUpgradeConfig() {
        upgradeConfigLoading = true
        upgradeConfigMessage = null
        runCatching {
            usdtApi.saveUpgradeConfig(baseUrl, token, upgradeConfigJson).also { response ->
                if (!response.ok) error(response.error ?: "保存失败")
            }
        }.onSuccess { response ->
            upgradeConfigMessage = response.data.message ?: "升级配置已保存"
        }.onFailure {
            upgradeConfigMessage = apiErrorMessage(it, "保存失败")
        }
        upgradeConfigLoading = false
    }

    // Fills the voice editor once per baseUrl and token pair. A failure or ok false leaves the
    // field unchanged and shows nothing.
    LaunchedEffect(baseUrl, token) {
        if (baseUrl.isBlank() || token.isBlank()) return@LaunchedEffect
        // The server's raw text is preferred. Only when raw is null is the config pretty-printed.
        runCatching { usdtApi.getVoiceConfig(baseUrl, token) }
            .onSuccess { response ->
                if (response.ok) voiceConfigJson = response.data.raw ?: usdtApi.prettyJson(response.data.config)
            }
    }

    // Keyed on baseUrl only, and the request is sent without the token.
    LaunchedEffect(baseUrl) {
        if (baseUrl.isBlank()) return@LaunchedEffect
        runCatching { usdtApi.getUpgradeConfig(baseUrl) }
            .onSuccess { response ->
                if (response.ok) upgradeConfigJson = response.data.raw ?: usdtApi.prettyJson(response.data.config)
            }
    }

    // Keyed on token only. The loop restarts when the token changes and is cancelled when the
    // screen leaves composition.
    LaunchedEffect(token) {
        // When adminViewCollapsed is true at launch, the effect only turns autoRefreshRunning on
        // and starts no loop.
        if (adminViewCollapsed) {
            autoRefreshRunning = true
            return@LaunchedEffect
        }
        // Runs every 5000 ms. adminTab and autoRefreshRunning are read through their state on each
        // pass, so a tab change or a pause takes effect without restarting the loop.
        while (true) {
            delay(5000)
            if (!autoRefreshRunning) continue
            // While polling, the key tab reloads keys and every other tab reloads the admin data
            // with notifications on. An order leaving pending between two polls therefore posts a
            // notification.
            if (adminTab == "卡密管理") loadKeys() else loadAdminData()
        }
    }

    // Jobs launched in this scope are cancelled when AdminScreen leaves composition.
    val scope = rememberCoroutineScope()

    // Returns at once. The result reaches the UI through orderReplyText, orderMessages, usdtOrders
    // and message.
    fun launchSendOrderReply(order: AdminUsdtVipOrder): Unit {
        scope.launch { sendOrderReply(order) }
    }

    fun launchMarkOrderPaid(order: AdminUsdtVipOrder): Unit {
        // This and launchRejectOrder both go through updateSelectedOrderStatus,
        // which also replaces the selection.
        scope.launch { updateSelectedOrderStatus(order, "paid") }
    }

    // Sends "rejected". The fallback text in updateSelectedOrderStatus then picks the rejected
    // wording.
    fun launchRejectOrder(order: AdminUsdtVipOrder): Unit {
        scope.launch { updateSelectedOrderStatus(order, "rejected") }
    }

    // Summary of one order in the list. purpose "credit" shows the credit amount, and any other
    // purpose is shown as a VIP plan number.
    @Composable
    fun OrderSummaryContent(order: AdminUsdtVipOrder): Unit {
        // Tapping 查看留言 sets the selection. The messages effect runs only if the orderNo differs
        // from the current selection.
        Column(modifier = Modifier.padding(all = 12.dp), content = {
                                        // 订单摘要
                                        Text(
                                            text = "${order.username} · ${if (order.purpose == "credit") "C币充值 ${order.creditAmount} C币" else "VIP 套餐 #${order.planId}"}",
                                            fontWeight = FontWeight.SemiBold
                                        )
                                        Text(
                                            text = "订单 ${order.orderNo} · ${order.status}",
                                            style = MaterialTheme.typography.bodySmall
                                        )
                                        // 选中订单
                                        OutlinedButton(
                                            onClick = { selectedOrder = order },
                                            content = { Text("查看留言") }
                                        )
                                    }, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start)
    }

    // Messages panel for the selected order, with a reply box.
    @Composable
    fun OrderMessagesContent(order: AdminUsdtVipOrder): Unit {
        // It shows orderMessages, the screen-wide list, so until the new load succeeds it can
        // still hold another order's messages.
        Column(modifier = Modifier.padding(all = 12.dp), content = {
                                    // 标题
                                    Text(
                                        text = "与 ${order.username} 的订单留言",
                                        style = MaterialTheme.typography.titleSmall
                                    )
                                    // 留言列表
                                    orderMessages.forEach { item ->
                                        val mine = item.sender == "admin"
                                        // Only sender "admin" gets the 我 label. Any other sender
                                        // value, known or not, is shown as the user.
                                        Text(
                                            text = if (mine) "我：${item.message}" else "用户：${item.message}",
                                            modifier = Modifier.padding(top = 6.dp)
                                        )
                                    }
                                    Spacer(modifier = Modifier.height(8.dp))
                                    // 回复输入
                                    OutlinedTextField(
                                        value = orderReplyText,
                                        onValueChange = { orderReplyText = it },
                                        modifier = Modifier.fillMaxWidth(),
                                        label = { Text("回复内容") }
                                    )
                                    Spacer(modifier = Modifier.height(8.dp))
                                    // 发送回复
                                    val replyEnabled = orderReplyText.trim().isNotBlank() && !isOrderBusy
                                    Button(
                                        onClick = { launchSendOrderReply(order) },
                                        enabled = replyEnabled,
                                        content = { Text("发送回复") }
                                    )
                                }, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start)
    }

    // The field is multi-line by default, since singleLine is not set. The long JSON editors below
    // rely on that.
    @Composable
    fun SettingField(label: String, value: String, onValueChange: (String) -> Unit) {
        OutlinedTextField(value = value, onValueChange = onValueChange, modifier = Modifier.fillMaxWidth(), label = { Text(label) })
    }

    // 选中订单后读取它的留言（加载成功时 loadOrderMessages 会再设一次同一订单）。
    LaunchedEffect(selectedOrder?.orderNo) {
        selectedOrder?.let { loadOrderMessages(it) }
    }

    // 操作结果以 toast 提示。
    LaunchedEffect(message) {
        // Keyed on the value. The same non-null text set twice in a row fires only once, which is
        // why most actions reset message to null first.
        message?.let(onToast)
    }

    // The column scrolls as a whole; the padding is applied before verticalScroll, so it stays
    // outside the scrolling content.
    Column(modifier = Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState())) {
        Text("订单后台", style = MaterialTheme.typography.titleLarge, color = theme.accent)
        // Shown until dismissed. Because it uses remember, the warning comes back each time the
        // screen enters composition again.
        if (adminEnterWarningVisible) {
            Text("这里的操作会直接修改用户、订单与配置，请谨慎操作。", color = theme.danger, style = MaterialTheme.typography.bodySmall)
            TextButton(onClick = { adminEnterWarningVisible = false }) { Text("知道了") }
        }
        error?.let { Text(it, color = theme.danger) }
        if (isLoading) Text("加载中...")
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Pausing only flips autoRefreshRunning. The polling loop keeps waking every five
            // seconds and skips its loads.
            Text(if (autoRefreshRunning) "每 5 秒自动刷新" else "自动刷新已暂停", modifier = Modifier.weight(1f))
            TextButton(onClick = { autoRefreshRunning = !autoRefreshRunning }) {
                Text(if (autoRefreshRunning) "暂停刷新" else "继续刷新")
            }
        }

        Text("订单", style = MaterialTheme.typography.titleMedium)
        if (usdtOrders.isEmpty()) Text("暂无订单", style = MaterialTheme.typography.bodySmall)
        // One card per order, all of them in usdtOrders, whatever their status.
        usdtOrders.forEach { order ->
            Card(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                OrderSummaryContent(order)
                // The preview line appears only when messageCount is positive, and a null preview
                // is printed as empty text.
                if (order.messageCount > 0) {
                    Text(
                        "留言 ${order.messageCount} 条：${order.lastMessagePreview.orEmpty()}",
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(start = 12.dp, end = 12.dp, bottom = 12.dp)
                    )
                }
            }
        }
        // The selected-order card shows the messages, the reply box and the status buttons of that
        // order.
        selectedOrder?.let { order ->
            Card(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                OrderMessagesContent(order)
                Row(modifier = Modifier.padding(start = 12.dp, end = 12.dp, bottom = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Both buttons act on the selected order and are disabled while isOrderBusy is
                    // true. On success the selection is replaced with the order the server
                    // returned.
                    Button(onClick = { launchMarkOrderPaid(order) }, enabled = !isOrderBusy) { Text("标记已支付") }
                    OutlinedButton(onClick = { launchRejectOrder(order) }, enabled = !isOrderBusy) { Text("拒绝") }
                }
            }
        }

        Spacer(modifier = Modifier.height(12.dp))
        val tabs = listOf("活跃用户", "卡密管理", "整合包升级")
        // adminTab is only ever set to a title taken from tabs, so indexOf never returns -1 here.
        TabRow(selectedTabIndex = tabs.indexOf(adminTab)) {
            tabs.forEach { title ->
                Tab(selected = adminTab == title, onClick = { adminTab = title }, text = { Text(title) })
            }
        }
        Spacer(modifier = Modifier.height(8.dp))
        // Two tab names are matched by exact string, and else covers the third, 整合包升级.
        when (adminTab) {
            "活跃用户" -> {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = userSearch,
                        onValueChange = { userSearch = it },
                        modifier = Modifier.weight(1f),
                        label = { Text("搜索用户") },
                        singleLine = true
                    )
                    // The search text is trimmed before loadUsers, and an empty query is still
                    // sent.
                    TextButton(onClick = { scope.launch { loadUsers(userSearch.trim()) } }) { Text("搜索") }
                }
                // Shown above the user list for as long as resetResult stays set.
                resetResult?.let { Text("临时密码：${it.tempPassword}", color = theme.accent) }
                users.forEach { user ->
                    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                        // Each user row shows the name and ID, then the three flags below as text
                        // joined with " · ".
                        Text("${user.username} #${user.userId}", fontWeight = FontWeight.SemiBold)
                        Text(
                            listOf(
                                if (user.isAdmin) "管理员" else "普通用户",
                                if (user.isEnabled) "已启用" else "已停用",
                                if (user.isVip) "VIP" else "非 VIP"
                            ).joinToString(" · "),
                            style = MaterialTheme.typography.bodySmall
                        )
                        Row {
                            // The labels come from the current flags, and each toggle sends the
                            // negation of the displayed value.
                            TextButton(onClick = { scope.launch { toggleAdmin(user) } }) { Text(if (user.isAdmin) "取消管理员" else "设为管理员") }
                            TextButton(onClick = { scope.launch { toggleEnabled(user) } }) { Text(if (user.isEnabled) "停用" else "启用") }
                            TextButton(onClick = { scope.launch { toggleVip(user) } }) { Text(if (user.isVip) "取消 VIP" else "开通 VIP") }
                        }
                        Row {
                            TextButton(onClick = { scope.launch { resetPassword(user) } }) { Text("重置密码") }
                            // Two-step delete: the first tap stores this user's ID, and the second
                            // clears it and launches deleteUser. 取消 only clears it.
                            if (confirmUserId == user.userId) {
                                TextButton(onClick = { confirmUserId = null; scope.launch { deleteUser(user) } }) { Text("确认删除", color = theme.danger) }
                                TextButton(onClick = { confirmUserId = null }) { Text("取消") }
                            } else {
                                TextButton(onClick = { confirmUserId = user.userId }) { Text("删除用户") }
                            }
                        }
                    }
                }

                Text("按用户 ID 开通 VIP", style = MaterialTheme.typography.titleSmall)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(value = vipUserId, onValueChange = { vipUserId = it }, modifier = Modifier.weight(1f), label = { Text("用户 ID") }, singleLine = true)
                    OutlinedTextField(value = vipDays, onValueChange = { vipDays = it }, modifier = Modifier.weight(1f), label = { Text("天数") }, singleLine = true)
                }
                // Grants VIP for the typed user ID and day count, with both values converted in
                // approveVip.
                Button(onClick = { scope.launch { approveVip() } }) { Text("开通") }

                Spacer(modifier = Modifier.height(12.dp))
                Text("帖子", style = MaterialTheme.typography.titleSmall)
                posts.forEach { post ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("#${post.postId} ${post.title}", modifier = Modifier.weight(1f))
                        // There is no cancel button for posts. Tapping 删除 on another post moves
                        // the armed ID to that post.
                        if (confirmPostId == post.postId) {
                            TextButton(onClick = { confirmPostId = null; scope.launch { deletePost(post) } }) { Text("确认删除", color = theme.danger) }
                        } else {
                            TextButton(onClick = { confirmPostId = post.postId }) { Text("删除") }
                        }
                    }
                }
                Text("回复", style = MaterialTheme.typography.titleSmall)
                replies.forEach { reply ->
                    Text("${reply.username}（#${reply.postId}）：${reply.message}", style = MaterialTheme.typography.bodySmall)
                }

                Spacer(modifier = Modifier.height(12.dp))
                Text("高级配置", style = MaterialTheme.typography.titleSmall)
                if (isAdvancedLoading) Text("加载中...")
                advancedError?.let { Text(it, color = theme.danger) }
                // Read-only display of the pretty-printed config. Nothing on this tab sets
                // isEditingAdvancedRaw.
                if (advancedRaw.isNotEmpty()) Text(advancedRaw, style = MaterialTheme.typography.bodySmall)
            }
            "卡密管理" -> {
                if (isKeysLoading) Text("加载中...")
                keys.forEach { row ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("${row.cardKey} · ${row.status}", modifier = Modifier.weight(1f))
                        // Same two-step pattern as posts, keyed on the card key text.
                        if (confirmKey == row.cardKey) {
                            TextButton(onClick = { confirmKey = null; scope.launch { banKey(row) } }) { Text("确认封禁", color = theme.danger) }
                        } else {
                            TextButton(onClick = { confirmKey = row.cardKey }) { Text("封禁") }
                        }
                    }
                }
            }
            else -> {
                // Only toggles whether the four QR fields are shown; their values are kept and
                // still sent by 保存 while hidden.
                TextButton(onClick = { showUpgradeQrSettings = !showUpgradeQrSettings }) {
                    Text(if (showUpgradeQrSettings) "收起收款码" else "收款码设置")
                }
                if (showUpgradeQrSettings) {
                    SettingField("微信 VIP 收款码", configUpgradeWechatVipQr) { configUpgradeWechatVipQr = it }
                    SettingField("支付宝 VIP 收款码", configUpgradeAlipayVipQr) { configUpgradeAlipayVipQr = it }
                    SettingField("微信 C币收款码", configUpgradeWechatCreditQr) { configUpgradeWechatCreditQr = it }
                    SettingField("支付宝 C币收款码", configUpgradeAlipayCreditQr) { configUpgradeAlipayCreditQr = it }
                }
                // The price and exchange fields are always visible and are saved as trimmed text.
                SettingField("VIP 每天价格（元）", configUpgradeVipRpd) { configUpgradeVipRpd = it }
                SettingField("C币兑换金额（元）", configUpgradeCreditYuan) { configUpgradeCreditYuan = it }
                SettingField("默认兑换 C币", configUpgradeCreditCoin) { configUpgradeCreditCoin = it }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(onClick = { scope.launch { loadConfigUpgradeSettings() } }, enabled = !configUpgradeLoading) { Text("读取") }
                    Button(onClick = { scope.launch { saveConfigUpgradeDefaults(false) } }, enabled = !configUpgradeLoading) { Text("保存") }
                    // 清空 sends every field as null and empties the inputs only after the server
                    // accepts it.
                    OutlinedButton(onClick = { scope.launch { saveConfigUpgradeDefaults(true) } }, enabled = !configUpgradeLoading) { Text("清空") }
                }
                SettingField("导入内容", configUpgradeImportText) { configUpgradeImportText = it }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The chips only flip local flags, which preview and execute then send with
                    // the import text.
                    FilterChip(selected = configUpgradeDryRun, onClick = { configUpgradeDryRun = !configUpgradeDryRun }, label = { Text("试运行") })
                    FilterChip(selected = configUpgradeOverwrite, onClick = { configUpgradeOverwrite = !configUpgradeOverwrite }, label = { Text("覆盖已有") })
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { scope.launch { previewConfigUpgrade() } }, enabled = !configUpgradeLoading) { Text("预览") }
                    // 预览 and 执行 share configUpgradeLoading with 读取, 保存 and 清空, so all five are
                    // disabled while any of them runs.
                    Button(onClick = { scope.launch { executeConfigUpgrade() } }, enabled = !configUpgradeLoading) { Text("执行") }
                }
                configUpgradeMessage?.let { Text(it) }

                Spacer(modifier = Modifier.height(12.dp))
                // The voice and upgrade editors keep separate loading flags and messages from the
                // settings above.
                SettingField("语音转文字配置", voiceConfigJson) { voiceConfigJson = it }
                Button(onClick = { scope.launch { saveVoiceToGemini() } }, enabled = !voiceConfigLoading) { Text("保存语音配置") }
                voiceConfigMessage?.let { Text(it) }
                SettingField("升级配置", upgradeConfigJson) { upgradeConfigJson = it }
                Button(onClick = { scope.launch { saveUpgradeConfig() } }, enabled = !upgradeConfigLoading) { Text("保存升级配置") }
                upgradeConfigMessage?.let { Text(it) }
            }
        }
    }
}

/**
 * Prints the counts exactly as they come in the stats data, with pending reports in the error
 * colour.
 */
@Composable
private fun ColumnScope.StatsCard(data: AdminStatsData) {
    Column(Modifier.padding(14.dp)) {
        Text("运营概览", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))
        Text("会员 " + data.members + " · 今日主题 " + data.threads_today + " · 今日回复 " + data.replies_today)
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
    // The ID must parse as an Int. "12a" or "" gives null, and so does "99999999999", which is out
    // of Int range, so each of them stops with a message and sends no request.
    if (tid.value.toIntOrNull() == null) {
        message.value = "请输入有效主题 ID"; return@launch
    }
    // The flag is raised only after validation, so an invalid ID never disables the buttons.
    operating.value = true
    try {
        val r = ApiClient.api.adminTopicAction(AdminTopicActionRequest(tid.value, op))
        // The server's message comes first. Without it, code 0 gives 操作成功 and any other code gives
        // 操作失败.
        message.value = r.message ?: if (r.code == 0) "操作成功" else "操作失败"
        if (r.code == 0) refresh(scope, message, stats, reports, audits, usdtVipOrders, usdtSupportOrders, appAnalytics, sensitiveWords)
    } catch (e: Exception) {
        // Unlike performTopicAction, this shows the exception's own message when it has one.
        message.value = e.message ?: "操作失败"
    } finally {
        // Cleared in finally, so it is reset on success, on a server error and on an exception.
        operating.value = false
    }
}

// Keeps only the digits of the typed thread ID.
fun tidInputFilter(tid: MutableState<String>): (String) -> Unit {
    // Returns a lambda that fits onValueChange. For example, "12a-3" is stored as "123".
    return { s: String ->
        tid.value = s.filter { it.isDigit() }
    }
}

/**
 * Each wrapper from here on fixes one op string and forwards every holder unchanged. The Job
 * returned by moderateThreadAction is dropped.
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
    // Sends "pin".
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

/**
 * Sends "digest", while the first screen's 加精 button sends "feature" instead.
 */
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

fun reopenThread(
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
 * One report with ignore and resolve buttons. Both launch in the passed scope and are disabled
 * while busy is true; this card does not set busy itself.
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
        // Shows the topic ID and subject on the first line, then the reporter and the reason.
        Text("#${report.tid} ${report.subject}")
        Text("举报人：${report.username}", style = MaterialTheme.typography.bodySmall)
        Text("原因：${report.reason}")
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The action object is built and run inside the launched coroutine, and it also
            // receives scope.
            OutlinedButton(
                onClick = { scope.launch { IgnoreReportAction(report, feedback, scope, stats, reports, audits, usdtVipOrders, usdtSupportOrders, appAnalytics, sensitiveWords).run() } },
                enabled = !isActionPending(busy),
                content = ComposableSingletonsAdminScreen.ignoreButtonLabel
            )
            // This differs from the ignore button only in the action it runs (the report is
            // marked resolved).
            Button(
                onClick = { scope.launch { ResolveReportAction(report, feedback, scope, stats, reports, audits, usdtVipOrders, usdtSupportOrders, appAnalytics, sensitiveWords).run() } },
                enabled = !isActionPending(busy),
                content = ComposableSingletonsAdminScreen.resolveButtonLabel
            )
        }
    }
}

// Long text input is capped at 500 characters.
private fun onLongTextChange(state: MutableState<String>, value: String) { setUsdtSupportInput(state, value.take(500)) }

/**
 * Returns at once. The outcome shows only through the holders handed to sendVipMessageAction.
 */
private fun launchSendVipMessage(scope: CoroutineScope, order: AdminUsdtVipOrder, busyFlag: MutableState<Boolean>, replyInput: MutableState<String>, message: MutableState<String>, vipMessages: MutableState<List<UsdtSupportMessage>>) { scope.launch { sendVipMessageAction(order, busyFlag, replyInput, message, vipMessages) } }

/**
 * One audit entry, a topic or a reply, with approve and reject buttons.
 */
@Composable
private fun ColumnScope.AuditItemCard(item: AdminAuditItem, scope: CoroutineScope, busyFlag: MutableState<Boolean>, message: MutableState<String>, stats: MutableState<AdminStatsData?>, reports: MutableState<List<AdminReport>>, audits: MutableState<List<AdminAuditItem>>, usdtVipOrders: MutableState<List<AdminUsdtVipOrder>>, usdtSupportOrders: MutableState<List<AdminUsdtVipOrder>>, appAnalytics: MutableState<List<AppAnalyticsDay>>, sensitiveWords: MutableState<List<SensitiveWord>>) {
    Column(Modifier.padding(12.dp)) {
        // type "thread" shows only the topic number. Any other type also shows the reply number:
        // pid 5 with tid 3 gives "回复 #5 · 主题 #3".
        val itemTitle = if (item.type == "thread") "主题 #${item.tid}" else "回复 #${item.pid} · 主题 #${item.tid}"
        Text(itemTitle)
        Text(item.subject, maxLines = 3)
        Text("发布者：${item.author}", style = MaterialTheme.typography.bodySmall)
        // remember(scope, item) rebuilds each click lambda only when the scope or the item
        // changes. The other holders are not keys, so the caller must pass the same holder objects
        // every time, as AdminScreen does with its remembered ones.
        Row(Modifier, Arrangement.spacedBy(8.dp), Alignment.Top) {
            // Both buttons are disabled while isActionPending(busyFlag) holds, which keeps a second click
            // from launching a parallel action on the same item.
            OutlinedButton(
                enabled = !isActionPending(busyFlag),
                onClick = remember(scope, item) { { launchApprove(scope, item, message, stats, reports, audits, usdtVipOrders, usdtSupportOrders, appAnalytics, sensitiveWords) } },
                content = ComposableSingletonsAdminScreen.approveAuditButtonLabel,
            )
            // The reject button mirrors approve, going through launchReject and rejectAudit.
            Button(
                enabled = !isActionPending(busyFlag),
                onClick = remember(scope, item) { { launchReject(scope, item, message, stats, reports, audits, usdtVipOrders, usdtSupportOrders, appAnalytics, sensitiveWords) } },
                content = ComposableSingletonsAdminScreen.rejectAuditButtonLabel,
            )
        }
    }
}

/**
 * The scope is passed on too, so approveAudit can launch work in the same scope.
 */
private fun launchApprove(scope: CoroutineScope, item: AdminAuditItem, message: MutableState<String>, stats: MutableState<AdminStatsData?>, reports: MutableState<List<AdminReport>>, audits: MutableState<List<AdminAuditItem>>, usdtVipOrders: MutableState<List<AdminUsdtVipOrder>>, usdtSupportOrders: MutableState<List<AdminUsdtVipOrder>>, appAnalytics: MutableState<List<AppAnalyticsDay>>, sensitiveWords: MutableState<List<SensitiveWord>>) { scope.launch { approveAudit(item, message, scope, stats, reports, audits, usdtVipOrders, usdtSupportOrders, appAnalytics, sensitiveWords) } }

/**
 * Mirrors launchApprove but calls rejectAudit. It returns before the rejection finishes.
 */
private fun launchReject(scope: CoroutineScope, item: AdminAuditItem, message: MutableState<String>, stats: MutableState<AdminStatsData?>, reports: MutableState<List<AdminReport>>, audits: MutableState<List<AdminAuditItem>>, usdtVipOrders: MutableState<List<AdminUsdtVipOrder>>, usdtSupportOrders: MutableState<List<AdminUsdtVipOrder>>, appAnalytics: MutableState<List<AppAnalyticsDay>>, sensitiveWords: MutableState<List<SensitiveWord>>) { scope.launch { rejectAudit(item, message, scope, stats, reports, audits, usdtVipOrders, usdtSupportOrders, appAnalytics, sensitiveWords) } }

// Short text input is capped at 50 characters.
private fun onShortTextChange(state: MutableState<String>, value: String) { setNewWord(state, value.take(50)) }

/**
 * This returns before saveSensitiveWord finishes, so any result shows up through the state holders.
 */
private fun launchSaveSensitiveWord(scope: CoroutineScope, busyFlag: MutableState<Boolean>, wordInput: MutableState<String>, message: MutableState<String>, stats: MutableState<AdminStatsData?>, reports: MutableState<List<AdminReport>>, audits: MutableState<List<AdminAuditItem>>, usdtVipOrders: MutableState<List<AdminUsdtVipOrder>>, usdtSupportOrders: MutableState<List<AdminUsdtVipOrder>>, appAnalytics: MutableState<List<AppAnalyticsDay>>, sensitiveWords: MutableState<List<SensitiveWord>>) { scope.launch { saveSensitiveWord(busyFlag, wordInput, message, scope, stats, reports, audits, usdtVipOrders, usdtSupportOrders, appAnalytics, sensitiveWords) } }

// Body of the sensitive-word card: one row per word with a delete button.
@Composable
private fun ColumnScope.SensitiveWordCard(wordsState: MutableState<List<SensitiveWord>>, scope: CoroutineScope, busyState: MutableState<Boolean>, message: MutableState<String>, stats: MutableState<AdminStatsData?>, reportsState: MutableState<List<AdminReport>>, auditState: MutableState<List<AdminAuditItem>>, ordersState: MutableState<List<AdminUsdtVipOrder>>, supportOrdersState: MutableState<List<AdminUsdtVipOrder>>, analyticsState: MutableState<List<AppAnalyticsDay>>) {
    // The delete buttons below read the shared busy flag, so they are disabled together with the
    // other actions on the screen.
    Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp)) {
        // Reads wordsState.value during composition, so the rows are redrawn whenever the holder
        // is replaced.
        for (word in wordsState.value) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // The full-width ideographic space separates the word's ID from the word.
                Text(text = "#${word.id}　${word.word}", modifier = Modifier.padding(vertical = 8.dp))
                // Each button launches its own coroutine for its word.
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
                    content = ComposableSingletonsAdminScreen.deleteButtonLabel
                )
            }
        }
    }
}

// The button is clickable only while [busy] is false.
@Composable
private fun RowScope.AdminAction(text: String, busy: Boolean, onClick: () -> Unit) {
    // weight(1f) gives each action in the row an equal share, so two actions each take half the
    // width minus the 8.dp gap.
    OutlinedButton(onClick = onClick, modifier = Modifier.weight(1f), enabled = !busy) {
        Text(text)
    }
}

/**
 * Each setter writes the value straight into its holder, and any composable that read that
 * holder's value recomposes.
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
        // purpose "credit" shows the credit amount, and any other purpose is shown as a VIP plan
        // number, the same rule as OrderSummaryContent.
        Text("${order.username} · ${if (order.purpose == "credit") "C币充值 ${order.creditAmount} C币" else "VIP 套餐 #${order.planId}"}")
        Text("订单 ${order.orderNo} · ${order.status}", style = MaterialTheme.typography.bodySmall)
        // Selecting writes the shared holder, which makes the parent show the messages card and
        // start loading keyed on the order id.
        OutlinedButton(
            onClick = { setSelectedUsdtOrder(selectedOrder, order) },
            content = ComposableSingletonsAdminScreen.supportOrderMessagesButtonLabel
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
    // The messages card, with a reply box capped by onLongTextChange.
    Column(Modifier.padding(12.dp)) {
        Text("与 ${order.username} 的订单留言（${order.orderNo}）", style = MaterialTheme.typography.titleSmall)
        // For an empty list only the placeholder shows, and the forEach below draws nothing.
        if (vipMessages.value.isEmpty()) Text("暂无留言", color = MaterialTheme.colorScheme.onSurfaceVariant)
        vipMessages.value.forEach { item ->
            Text(if (item.sender == "admin") "我：${item.message}" else "用户：${item.message}", modifier = Modifier.padding(top = 6.dp))
        }
        Spacer(Modifier.height(8.dp))
        // vipReply.value is read here, so each keystroke written through onLongTextChange
        // recomposes the card.
        OutlinedTextField(
            vipReply.value,
            { onLongTextChange(vipReply, it) },
            modifier = Modifier.fillMaxWidth(),
            label = ComposableSingletonsAdminScreen.replyFieldLabel
        )
        Spacer(Modifier.height(8.dp))
        // Enabled only when the trimmed reply is non-blank and the shared flag passed as operating
        // is false.
        Button(
            onClick = { launchSendVipMessage(scope, order, operating, vipReply, message, vipMessages) },
            enabled = vipReply.value.trim().isNotBlank() && !operating.value,
            content = ComposableSingletonsAdminScreen.sendReplyButtonLabel
        )
    }
}
