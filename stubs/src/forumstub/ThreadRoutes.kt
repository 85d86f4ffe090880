/*
 * Forum server stand-in (see ForumServer.kt): a thread's detail with its replies, replying,
 * reporting, deleting (own or as admin), favourites, likes, editing and image removal, the paid
 * contact field bought with credits, and new threads with the post permission of group/credits.
 */
package forumstub

private const val REPLIES_PER_PAGE = 20
/** Credits a member needs to start threads; admins and VIPs need none. 站务公告 (fid 3) is admins' only. */
private const val POST_MIN_CREDITS = 10

/** Whether [user] may start a thread in [forum], with the reason when not. */
fun ForumState.postPermission(user: ForumState.User, forum: ForumState.Forum): Pair<Boolean, String> = when {
    user.isAdmin -> true to ""
    forum.fid == 3 -> false to "「${forum.name}」仅管理员可发帖"
    user.isVip || user.credits >= POST_MIN_CREDITS -> true to ""
    else -> false to "积分达到 $POST_MIN_CREDITS 才能发帖"
}

/** The reply text without its leading quote block and "回复 @name：" prefix. */
private fun ownText(message: String): String =
    message.replace(Regex("""\[quote].*?\[/quote]""", RegexOption.DOT_MATCHES_ALL), "")
        .trim().replaceFirst(Regex("""^回复 @[^：\n]*："""), "").trim()

fun ForumServer.threadRoutes() {
    fun Call.thread(): ForumState.Thread = state.thread(int("tid")) ?: throw Refusal(404, "主题不存在")
    fun Call.mayManage(authorid: Int): ForumState.User =
        requireUser().also { if (it.uid != authorid && !it.isAdmin) throw Refusal(403, "只能操作自己的内容") }
    fun Call.relative(text: String): String = text.replace("[img]${baseUrl}static/", "[img]static/")
    fun Call.author(uid: Int): Map<String, Any?> {
        val u = state.user(uid)
        return mapOf("uid" to uid.toString(), "username" to (u?.username ?: "已注销"),
            "avatar" to "${baseUrl}static/img/avatar_$uid.png", "group_name" to u?.groupName)
    }

    get("/api/thread") { call ->
        val thread = call.thread()
        val viewer = call.user
        if (viewer == null || !(viewer.isVip || viewer.isAdmin)) {
            val who = viewer?.uid?.toString() ?: ("guest:" + call.exchange.remoteAddress.address.hostAddress)
            val seen = state.dailyViews.getOrPut(who + "|" + ForumState.now() / 86_400_000) { mutableSetOf() }
            val limit = if (viewer == null) state.guestDailyViews else state.memberDailyViews
            if (thread.tid !in seen && seen.size >= limit) {
                return@get if (viewer == null) fail("游客每日可看 $limit 篇主题，登录后查看", 401)
                else fail("今日免费浏览 $limit 篇已用完：开通 VIP，不限次数查看；或去推广，提升用户等级", 403)
            }
            seen += thread.tid
        }
        if (viewer != null) state.recordView(viewer.uid, thread.tid)
        thread.views++
        val posts = state.postsOf(thread.tid)
        val first = posts.first { it.first }
        val replies = posts.filter { !it.first }
        val focus = call.param("pid")?.let { pid -> replies.indexOfFirst { it.pid.toString() == pid } } ?: -1
        val page = if (focus >= 0) focus / REPLIES_PER_PAGE + 1 else (call.int("page") ?: 1).coerceAtLeast(1)
        val likers = state.likes[thread.tid].orEmpty()
        ok(mapOf(
            "subject" to thread.subject,
            "author" to call.author(thread.authorid), "dateline" to thread.dateline / 1000, "views" to thread.views,
            "replies" to replies.size, "message" to call.absolute(first.message),
            "images" to Regex("""\[img](static/[^\[]+)\[/img]""").findAll(first.message).map { call.baseUrl + it.groupValues[1] }.toList(),
            "list" to replies.drop((page - 1) * REPLIES_PER_PAGE).take(REPLIES_PER_PAGE).map {
                mapOf("pid" to it.pid.toString(), "author" to call.author(it.authorid), "dateline" to it.dateline / 1000,
                    "message" to call.absolute(it.message))
            },
            "page" to page, "liked" to (viewer?.uid in likers), "like_count" to likers.size,
            "contacts" to state.paidFields.filter { it.tid == thread.tid }.map { field ->
                val open = viewer != null && (viewer.uid == thread.authorid || viewer.isAdmin || viewer.uid in field.buyers)
                mapOf("optionid" to field.optionid, "title" to field.title, "value" to if (open) field.value else null)
            }
        ))
    }

    post("/api/thread/reply") { call ->
        val user = call.requireUser()
        val thread = call.thread()
        val message = call.param("message").orEmpty().trim()
        if (thread.closed) return@post fail("主题已关闭，不能回复")
        if (ownText(message).isEmpty()) return@post fail("回复内容不能为空")
        state.addReply(thread, user, call.relative(message))
        ok(message = "回复成功")
    }

    post("/api/thread/report") { call ->
        val user = call.requireUser()
        val thread = call.thread()
        val reason = call.param("reason").orEmpty().trim()
        if (reason.isEmpty()) return@post fail("请说明举报原因")
        state.reports += ForumState.Report(state.newId(), thread.tid, user.uid, reason)
        ok(message = "举报已提交，管理员会尽快处理")
    }

    post("/api/thread/delete") { call ->
        val thread = call.thread()
        call.mayManage(thread.authorid)
        state.threads.remove(thread)
        state.posts.removeAll { it.tid == thread.tid }
        ok(message = "主题已删除")
    }

    post("/api/thread/reply/delete") { call ->
        val thread = call.thread()
        val post = state.postsOf(thread.tid).find { it.pid == call.int("pid") && !it.first } ?: return@post fail("回复不存在")
        call.mayManage(post.authorid)
        state.posts.remove(post)
        ok(message = "回复已删除")
    }

    post("/api/thread/edit") { call ->
        val thread = call.thread()
        call.mayManage(thread.authorid)
        val message = call.param("message").orEmpty().trim()
        if (message.isEmpty()) return@post fail("内容不能为空")
        val first = state.postsOf(thread.tid).first { it.first }
        first.message = call.relative(message)
        ok(mapOf("tid" to thread.tid.toString()), "已保存")
    }

    post("/api/thread/image/delete") { call ->
        val thread = call.thread()
        call.mayManage(thread.authorid)
        val first = state.postsOf(thread.tid).first { it.first }
        val code = "[img]" + call.param("image_url").orEmpty().removePrefix(call.baseUrl) + "[/img]"
        if (code !in first.message) return@post fail("图片不存在")
        first.message = first.message.replace("$code\n", "").replace(code, "")
        ok(message = "图片已删除")
    }

    get("/api/thread/favorite") { call ->
        val user = call.requireUser()
        ok(mapOf("favorite" to (call.thread().tid in state.favorites[user.uid].orEmpty())))
    }

    post("/api/thread/favorite") { call ->
        val user = call.requireUser()
        val tid = call.thread().tid
        val mine = state.favorites.getOrPut(user.uid) { mutableSetOf() }
        val now = if (tid in mine) { mine.remove(tid); false } else { mine.add(tid); true }
        ok(mapOf("favorite" to now), if (now) "已收藏" else "已取消收藏")
    }

    post("/api/thread/like") { call ->
        val user = call.requireUser()
        val likers = state.likes.getOrPut(call.thread().tid) { mutableSetOf() }
        if (likers.remove(user.uid)) ok(message = "已取消点赞") else { likers += user.uid; ok(message = "已点赞") }
    }

    post("/api/thread/buy_field") { call ->
        val user = call.requireUser()
        val thread = call.thread()
        val field = state.paidFields.find { it.tid == thread.tid && it.optionid == call.int("optionid") }
            ?: return@post fail("没有可购买的内容")
        if (user.uid == thread.authorid || user.isAdmin || user.uid in field.buyers) return@post ok(mapOf("contact" to field.value))
        if (user.credits < field.price) return@post fail("积分不足：查看需要 ${field.price} 积分，当前 ${user.credits}")
        user.credits -= field.price
        field.buyers += user.uid
        ok(mapOf("contact" to field.value), "购买成功，已扣除 ${field.price} 积分")
    }

    post("/api/thread/new") { call ->
        val user = call.requireUser()
        val forum = state.forums.find { it.fid == call.int("fid") } ?: return@post fail("板块不存在")
        val (allowed, reason) = state.postPermission(user, forum)
        if (!allowed) return@post fail(reason, 403)
        val subject = call.param("subject").orEmpty().trim()
        val message = call.param("message").orEmpty().trim()
        if (subject.isEmpty() || message.isEmpty()) return@post fail("标题和内容都不能为空")
        val thread = state.addThread(forum.fid, user, subject, call.relative(message))
        ok(mapOf("tid" to thread.tid.toString()), "发布成功")
    }
}
