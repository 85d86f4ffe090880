/*
 * Forum server stand-in (see ForumServer.kt): the order console's endpoints (the app's usdtApi).
 * They answer {ok, data, error}, take the token per call and serve an admin only (the upgrade
 * config is readable without a token). Users, posts, replies and USDT orders are the forum's own
 * state; card keys, the pack-upgrade settings and the config texts are ConsoleState.
 */
package forumstub

import com.google.gson.JsonParser

/** What only the order console reads and writes. */
class ConsoleState {
    /** A card key; status "unused", "used" or "banned". */
    class CardKey(val cardKey: String, var status: String = "unused")

    val cardKeys = mutableListOf(
        CardKey("VIP30-7K2M-Q9XA"),
        CardKey("VIP90-3HRT-W5LC"),
        CardKey("VIP30-8PZD-E1NB", "used")
    )

    /** The pack-upgrade settings, by the names the app sends; null = not set. */
    val upgradeSettings = linkedMapOf<String, String?>(
        "wechatQrUrl" to null,
        "alipayQrUrl" to null,
        "wechatCreditQrUrl" to null,
        "alipayCreditQrUrl" to null,
        "vipRmbPerDay" to "1",
        "creditExchangeRmbAmount" to "10",
        "creditExchangeDefaultCoins" to "100"
    )

    var voiceConfig = """{"provider":"gemini","model":"gemini-1.5-flash","language":"zh-CN"}"""
    var upgradeConfig = """{"versionCode":17,"versionName":"2.1.5","force":false}"""
    val advancedConfig = linkedMapOf<String, Any?>("orderExpireMinutes" to 30, "usdtRate" to 7.2, "searchDailyLimit" to 20)
}

fun ForumServer.consoleRoutes() {
    val console = state.console

    get("/api/console/data") { call ->
        consoleAnswer(call) {
            mapOf(
                "users" to state.users.sortedBy { it.uid }.map(::profileJson),
                "posts" to state.threads.sortedByDescending { it.dateline }.take(20).map { t ->
                    mapOf("fid" to t.fid.toString(), "postId" to t.tid.toString(), "title" to t.subject)
                },
                "replies" to state.posts.filter { !it.first }.sortedByDescending { it.dateline }.take(20).map { p ->
                    mapOf("postId" to p.tid.toString(), "username" to state.user(p.authorid)?.username.orEmpty(), "message" to p.message)
                },
                "usdtOrders" to state.usdtOrders.filter { !it.archived }.sortedByDescending { it.createdAt }.map { orderJson(it) }
            )
        }
    }

    get("/api/console/users") { call ->
        consoleAnswer(call) {
            val q = call.param("q").orEmpty().trim()
            mapOf("users" to state.users
                .filter { q.isEmpty() || it.username.contains(q, ignoreCase = true) || it.uid.toString() == q }
                .sortedBy { it.uid }.map(::profileJson))
        }
    }

    get("/api/console/order/messages") { call ->
        consoleAnswer(call) { mapOf("messages" to messagesJson(consoleOrder(call))) }
    }

    post("/api/console/order/reply") { call ->
        consoleAnswer(call) {
            val order = consoleOrder(call)
            val text = call.param("message").orEmpty().trim()
            if (text.isEmpty()) consoleRefuse("回复内容不能为空")
            order.messages += ForumState.OrderMessage("admin", text)
            mapOf("message" to "回复已发送", "messages" to messagesJson(order))
        }
    }

    // "paid" approves the order and grants what it bought, as the admin screen's approval does;
    // "rejected" refuses it. Pending orders only.
    post("/api/console/order/status") { call ->
        consoleAnswer(call) {
            val order = consoleOrder(call)
            val status = call.param("status")
            if (status != "paid" && status != "rejected") consoleRefuse("不支持的订单状态")
            if (order.status != "pending") consoleRefuse("订单已处理")
            state.review(order, call.requireUser(), status, if (status == "paid") "人工开通" else "拒绝")
            if (status == "paid" && order.paidAt == 0L) order.paidAt = order.lastReviewAt
            mapOf("order" to orderJson(order), "message" to if (status == "paid") "订单已通过，已发放" else "订单已拒绝")
        }
    }

    post("/api/console/user/admin") { call ->
        consoleAnswer(call) {
            val user = consoleUser(call)
            user.isAdmin = consoleFlag(call)
            mapOf("message" to if (user.isAdmin) "已将 ${user.username} 设为管理员" else "已取消 ${user.username} 的管理员")
        }
    }

    post("/api/console/user/enabled") { call ->
        consoleAnswer(call) {
            val user = consoleUser(call)
            user.enabled = consoleFlag(call)
            mapOf("message" to if (user.enabled) "已启用 ${user.username}" else "已停用 ${user.username}")
        }
    }

    post("/api/console/user/vip_days") { call ->
        consoleAnswer(call) {
            val user = consoleUser(call)
            val days = call.int("days")?.takeIf { it >= 0 } ?: consoleRefuse("请输入有效的天数")
            user.vipUntil = if (days == 0) 0 else ForumState.now() + days * CONSOLE_DAY
            mapOf("message" to if (days == 0) "已取消 ${user.username} 的 VIP" else "${user.username} 的 VIP 剩余 $days 天")
        }
    }

    post("/api/console/user/approve_vip") { call ->
        consoleAnswer(call) {
            if (call.param("uid").isNullOrBlank()) consoleRefuse("请输入用户 ID")
            val user = consoleUser(call)
            val days = call.int("days")?.takeIf { it > 0 } ?: consoleRefuse("请输入有效的天数")
            state.grantVip(user, days)
            mapOf("message" to "已为 ${user.username} 开通 VIP $days 天")
        }
    }

    post("/api/console/user/reset_password") { call ->
        consoleAnswer(call) {
            val user = consoleUser(call)
            val password = (1..8).map { "abcdefghjkmnpqrstuvwxyz23456789".random() }.joinToString("")
            user.password = password
            mapOf("message" to "已为 ${user.username} 生成临时密码", "tempPassword" to password)
        }
    }

    // Removes the user, their sessions and their threads and posts.
    post("/api/console/user/delete") { call ->
        consoleAnswer(call) {
            val user = consoleUser(call)
            state.users.remove(user)
            state.sessions.values.removeAll { it == user.uid }
            val tids = state.threads.filter { it.authorid == user.uid }.map { it.tid }.toSet()
            state.threads.removeAll { it.tid in tids }
            state.posts.removeAll { it.authorid == user.uid || it.tid in tids }
            mapOf("message" to "已删除用户 ${user.username}")
        }
    }

    get("/api/console/keys") { call ->
        consoleAnswer(call) { mapOf("keys" to console.cardKeys.map { mapOf("cardKey" to it.cardKey, "status" to it.status) }) }
    }

    post("/api/console/key/ban") { call ->
        consoleAnswer(call) {
            val key = console.cardKeys.find { it.cardKey == call.param("card_key") } ?: consoleRefuse("卡密不存在")
            key.status = "banned"
            mapOf("message" to "卡密 ${key.cardKey} 已封禁")
        }
    }

    // Deletes a thread with all its posts.
    post("/api/console/post/delete") { call ->
        consoleAnswer(call) {
            val thread = state.thread(call.int("post_id")) ?: consoleRefuse("帖子不存在")
            state.threads.remove(thread)
            state.posts.removeAll { it.tid == thread.tid }
            mapOf("message" to "已删除帖子 #${thread.tid}")
        }
    }

    get("/api/console/upgrade/settings") { call ->
        consoleAnswer(call) { console.upgradeSettings.mapValues { it.value.orEmpty() } }
    }

    // Every field is replaced by what was sent; null or blank clears it.
    post("/api/console/upgrade/settings") { call ->
        consoleAnswer(call) {
            console.upgradeSettings.keys.forEach { key ->
                console.upgradeSettings[key] = call.param(key)?.trim()?.ifEmpty { null }
            }
            mapOf("message" to "已保存")
        }
    }

    // The import text is a JSON object of settings. A field that is set already is kept unless
    // overwrite; the preview and a dry run change nothing.
    fun runImport(call: Call, preview: Boolean): Map<String, Any?> {
        val json = runCatching { JsonParser.parseString(call.param("text").orEmpty()).asJsonObject }.getOrNull()
            ?: consoleRefuse("导入内容不是有效的 JSON 对象")
        val overwrite = call.param("overwrite") == "true"
        val write = !preview && call.param("dry_run") != "true"
        val values = json.entrySet()
            .filter { it.key in console.upgradeSettings && it.value.isJsonPrimitive }
            .associate { it.key to it.value.asString.trim() }
        val (taken, skipped) = values.entries.partition { overwrite || console.upgradeSettings[it.key] == null }
        if (write) taken.forEach { console.upgradeSettings[it.key] = it.value.ifEmpty { null } }
        val unknown = json.size() - values.size
        val counts = "${taken.size} 项，跳过已有 ${skipped.size} 项，忽略未知 $unknown 项"
        return mapOf("message" to when {
            preview -> "预览：将写入 $counts"
            !write -> "试运行：将写入 $counts，未做修改"
            else -> "已导入 $counts"
        })
    }
    post("/api/console/upgrade/import/preview") { call -> consoleAnswer(call) { runImport(call, preview = true) } }
    post("/api/console/upgrade/import") { call -> consoleAnswer(call) { runImport(call, preview = false) } }

    get("/api/console/advanced") { call ->
        consoleAnswer(call) { mapOf("config" to console.advancedConfig) }
    }

    get("/api/console/voice_config") { call ->
        consoleAnswer(call) { consoleConfigText(console.voiceConfig) }
    }

    post("/api/console/voice_config") { call ->
        consoleAnswer(call) { console.voiceConfig = consoleJsonText(call); emptyMap<String, Any?>() }
    }

    get("/api/console/upgrade_config") { call ->
        consoleAnswer(call, admin = false) { consoleConfigText(console.upgradeConfig) }
    }

    post("/api/console/upgrade_config") { call ->
        consoleAnswer(call) { console.upgradeConfig = consoleJsonText(call); emptyMap<String, Any?>() }
    }
}

private const val CONSOLE_DAY = 24L * 60 * 60 * 1000

/** Runs a console handler: {ok: true, data} or, when it is refused, {ok: false, error}. */
private fun consoleAnswer(call: Call, admin: Boolean = true, handler: () -> Any?): Map<String, Any?> = try {
    if (admin) call.requireAdmin()
    mapOf("ok" to true, "data" to handler(), "error" to null)
} catch (refusal: Refusal) {
    mapOf("ok" to false, "data" to null, "error" to refusal.message)
}

private fun consoleRefuse(message: String): Nothing = throw Refusal(1, message)

private fun ForumServer.consoleOrder(call: Call): ForumState.UsdtOrder =
    state.usdtOrders.find { it.orderNo == call.param("order_no") } ?: consoleRefuse("订单不存在")

private fun ForumServer.consoleUser(call: Call): ForumState.User = state.user(call.int("uid")) ?: consoleRefuse("用户不存在")

private fun consoleFlag(call: Call): Boolean = call.param("value") == "true"

private fun consoleJsonText(call: Call): String {
    val raw = call.param("raw").orEmpty()
    runCatching { JsonParser.parseString(raw).asJsonObject }.getOrNull() ?: consoleRefuse("配置不是有效的 JSON 对象")
    return raw
}

private fun consoleConfigText(raw: String) = mapOf("raw" to raw, "config" to JsonParser.parseString(raw))
