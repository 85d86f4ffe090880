/*
 * The forum server stand-in's in-memory state (see ForumServer.kt): users and their sessions,
 * boards, threads and posts, plus what the start job reads (config, update, launches). Seeded with
 * a small forum; every change the app asks for is made here and shows in later answers.
 */
package forumstub

import java.util.UUID

class ForumState {
    class User(
        val uid: Int,
        var username: String,
        var password: String,
        var groupid: Int = 10,
        var groupName: String = "注册会员",
        var credits: Int = 0,
        var isAdmin: Boolean = false,
        var enabled: Boolean = true,
        var vipUntil: Long = 0,
        val regdate: Long = now(),
        val blocked: MutableSet<Int> = mutableSetOf()
    ) {
        val isVip: Boolean get() = vipUntil > now()
    }

    class Forum(val fid: Int, var name: String, var description: String)

    class Thread(
        val tid: Int,
        val fid: Int,
        var subject: String,
        val authorid: Int,
        val dateline: Long,
        var lastpost: Long = dateline,
        var views: Int = 0,
        var displayorder: Int = 0,
        var digest: Int = 0,
        var closed: Boolean = false
    )

    class Post(val pid: Int, val tid: Int, val authorid: Int, var message: String, val dateline: Long, val first: Boolean)

    /** A VIP plan: price in CNY yuan, days of VIP it grants, the group it puts the user in. */
    class Plan(val id: Int, val name: String, val groupid: Int, val price: Int, val days: Int, val description: String, val reward: Int = 0)

    /**
     * A USDT order, for VIP (purpose "vip", planId) or credits ("credit", creditAmount). Status:
     * "pending" until an admin acts ("paid": approved and granted, "cancelled"/"rejected": refused),
     * or "expired". The user's 我已付款 sets paidAt and leaves it pending for review.
     */
    class UsdtOrder(
        val id: Int,
        val orderNo: String,
        val uid: Int,
        val purpose: String,
        val planId: Int = 0,
        val creditAmount: Int = 0,
        val cnyAmount: Double,
        val expectedUsdt: String,
        val receiveAddress: String,
        val rate: Double,
        val createdAt: Long = now(),
        val expiresAt: Long = createdAt + 30 * 60 * 1000,
        var status: String = "pending",
        var paidAt: Long = 0,
        var lastReviewAction: String = "",
        var lastReviewNote: String = "",
        var lastReviewAt: Long = 0,
        var archived: Boolean = false,
        val messages: MutableList<OrderMessage> = mutableListOf()
    )

    /** A message on an order; sender "user" or "admin". */
    class OrderMessage(val sender: String, val message: String, val dateline: Long = now())

    /** A report of a thread; status "pending", "ignored" or "resolved". */
    class Report(val id: Int, val tid: Int, val uid: Int, val reason: String, val dateline: Long = now(), var status: String = "pending")

    /** The newest app version the server offers, and whether it must be installed. */
    class Version(val versionCode: Int, val versionName: String, val downloadUrl: String, val message: String, val force: Boolean)

    val users = mutableListOf<User>()
    val sessions = mutableMapOf<String, Int>()
    val forums = mutableListOf<Forum>()
    val threads = mutableListOf<Thread>()
    val posts = mutableListOf<Post>()
    val plans = mutableListOf<Plan>()
    val usdtOrders = mutableListOf<UsdtOrder>()
    val reports = mutableListOf<Report>()
    /** Follows, private conversations (PeopleRoutes.kt); blocks are User.blocked. */
    val people = PeopleState()
    /** Manual VIP orders and credit recharges, and VIP bought with credits (VipRoutes.kt). */
    val manualOrders = mutableListOf<ManualOrder>()
    /** The order console's card keys, settings and config texts (ConsoleRoutes.kt). */
    val console = ConsoleState()

    // ---- start job ----
    /** Non-null: the config answers with this maintenance notice. */
    var maintenance: String? = null
    /** True: the config source answers HTTP 503, as when it cannot be reached. */
    var configDown = false
    var latestVersion: Version? = null
    /** (install id, time) of each launch report. */
    val launches = mutableListOf<Pair<String, Long>>()

    // ---- forum admin ----
    /** A word that new threads and replies may not contain. Threads waiting for review have displayorder -2. */
    class SensitiveWord(val id: Int, val word: String)

    val sensitiveWords = mutableListOf<SensitiveWord>()

    /** Refuses a new post whose text holds a sensitive word. */
    private fun checkWords(vararg texts: String) {
        val hit = sensitiveWords.firstOrNull { w -> texts.any { it.contains(w.word, ignoreCase = true) } } ?: return
        throw Refusal(1, "内容包含敏感词「${hit.word}」，请修改后再发布")
    }

    /** uid -> tids the user opened, most recent first, each once. */
    val viewHistory = mutableMapOf<Int, MutableList<Int>>()

    fun recordView(uid: Int, tid: Int) {
        val list = viewHistory.getOrPut(uid) { mutableListOf() }
        list.remove(tid)
        list.add(0, tid)
    }

    // ---- thread detail (ThreadRoutes.kt) ----
    /** Distinct threads a non-VIP may open a day: guests (per client address) and members. */
    var guestDailyViews = 3
    var memberDailyViews = 10
    /** "viewer|day" -> tids opened that day. */
    val dailyViews = mutableMapOf<String, MutableSet<Int>>()
    /** uid -> favourite tids; tid -> uids who liked it. */
    val favorites = mutableMapOf<Int, MutableSet<Int>>()
    val likes = mutableMapOf<Int, MutableSet<Int>>()

    /** A thread's paid field (e.g. contact): hidden until bought for [price] credits. */
    class PaidField(val tid: Int, val optionid: Int, val title: String, val value: String, val price: Int, val buyers: MutableSet<Int> = mutableSetOf())
    val paidFields = mutableListOf<PaidField>()

    private var nextId = 1000

    fun newId(): Int = ++nextId

    fun user(uid: Int?): User? = users.find { it.uid == uid }

    fun userByName(name: String): User? = users.find { it.username == name }

    fun userByToken(token: String): User? = sessions[token]?.let { uid -> user(uid)?.takeIf { it.enabled } }

    /** Signs in; returns the new token, or null when the name or password is wrong or the user is disabled. */
    fun login(username: String, password: String): String? {
        val user = userByName(username)?.takeIf { it.password == password && it.enabled } ?: return null
        return UUID.randomUUID().toString().replace("-", "").also { sessions[it] = user.uid }
    }

    /** Adds [days] of VIP after whatever VIP the user still has. */
    fun grantVip(user: User, days: Int) {
        user.vipUntil = maxOf(user.vipUntil, now()) + days * 24L * 60 * 60 * 1000
    }

    /**
     * An admin's review of a USDT order: sets [status] and records [action] with the admin's name.
     * "paid" grants what the order bought (the plan's VIP days, or the credits) to its buyer, who
     * is returned.
     */
    fun review(order: UsdtOrder, admin: User, status: String, action: String): User {
        val buyer = user(order.uid) ?: throw Refusal(1, "用户不存在")
        if (status == "paid") {
            if (order.purpose == "credit") buyer.credits += order.creditAmount
            else grantVip(buyer, (plans.find { it.id == order.planId } ?: throw Refusal(1, "套餐不存在")).days)
        }
        order.status = status
        order.lastReviewAction = action
        order.lastReviewNote = "（${admin.username}）"
        order.lastReviewAt = now()
        return buyer
    }

    fun thread(tid: Int?): Thread? = threads.find { it.tid == tid }

    fun postsOf(tid: Int): List<Post> = posts.filter { it.tid == tid }.sortedBy { it.pid }

    /** Replies of a thread: its posts but the first. */
    fun replyCount(tid: Int): Int = posts.count { it.tid == tid && !it.first }

    fun addThread(fid: Int, author: User, subject: String, message: String, at: Long = now()): Thread {
        checkWords(subject, message)
        val thread = Thread(newId(), fid, subject, author.uid, at)
        threads += thread
        posts += Post(newId(), thread.tid, author.uid, message, at, first = true)
        return thread
    }

    fun addReply(thread: Thread, author: User, message: String, at: Long = now()): Post {
        checkWords(message)
        val post = Post(newId(), thread.tid, author.uid, message, at, first = false)
        posts += post
        thread.lastpost = at
        return post
    }

    init {
        val day = 24L * 60 * 60 * 1000
        val start = now() - 30 * day
        val admin = User(1, "admin", "admin123", groupid = 1, groupName = "管理员", credits = 1000, isAdmin = true, regdate = start)
        val alice = User(2, "alice", "alice123", credits = 50, regdate = start + day)
        val bob = User(3, "bob", "bob123", groupid = 21, groupName = "VIP 会员", credits = 300, vipUntil = now() + 30 * day, regdate = start + 2 * day)
        val spammer = User(4, "spammer", "spam123", regdate = start + 3 * day)
        users += listOf(admin, alice, bob, spammer)
        alice.blocked += spammer.uid

        plans += Plan(1, "月度 VIP", 21, 30, 30, "30 天不限次数查看")
        plans += Plan(2, "季度 VIP", 21, 80, 90, "90 天不限次数查看", reward = 100)
        plans += Plan(3, "年度 VIP", 21, 268, 365, "365 天不限次数查看", reward = 500)

        forums += Forum(1, "综合讨论", "闲聊与交流")
        forums += Forum(2, "资源分享", "好物与资料")
        forums += Forum(3, "站务公告", "规则与通知")

        var t = start + 4 * day
        fun at(): Long { t += 3 * 60 * 60 * 1000; return t }
        addThread(3, admin, "论坛使用规则", "欢迎来到论坛，请友善发言，禁止广告。", at()).displayorder = 1
        val hello = addThread(1, alice, "新人报到，大家好", "刚注册，请多关照！", at())
        addReply(hello, bob, "欢迎欢迎", at())
        addReply(hello, admin, "欢迎新人，先看版规。", at())
        addThread(1, admin, "本周精华：入门指南", "一步一步带你熟悉论坛的各项功能。", at()).digest = 1
        addThread(2, bob, "分享一组风景照片", "周末拍的。\n[img]static/img/lake.png[/img]\n[img]static/img/hill.png[/img]", at())
        addThread(1, alice, "审核中的主题", "这条主题正在等待审核。", at()).displayorder = -2
        addThread(1, spammer, "广告：低价出售", "加我私聊。", at())
        for (i in 1..24) {
            val thread = addThread(1, if (i % 2 == 0) alice else bob, "闲聊 #$i", "第 $i 条闲聊内容。", at())
            thread.views = i * 7
            if (i % 3 == 0) addReply(thread, admin, "回复闲聊 #$i", at())
        }
    }

    // ---- browsing: home ads, search quota ----
    /** A home ad: an image and the link it opens (a thread link carries tid=). Relative paths are made absolute per client. */
    class Ad(val id: Int, var image: String, var link: String)

    val ads = mutableListOf<Ad>()
    /** Searches of the day per user ("uid:yyyy-MM-dd"); VIPs are not counted. */
    val searchCounts = mutableMapOf<String, Int>()
    var searchQuota = 5

    init {
        val photos = threads.first { it.subject == "分享一组风景照片" }
        ads += Ad(1, "static/ad/photos.png", "forum.php?mod=viewthread&tid=${photos.tid}")
        ads += Ad(2, "static/ad/plain.png", "https://example.invalid/promo")
    }

    init {
        threads.first { it.subject == "分享一组风景照片" }.let { paidFields += PaidField(it.tid, 7, "联系方式", "微信 bob_photo", 20) }
    }

    companion object {
        fun now(): Long = System.currentTimeMillis()
    }
}
