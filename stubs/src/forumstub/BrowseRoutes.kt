/*
 * Forum server stand-in (see ForumServer.kt): browsing. The home index (announcement, banners,
 * ads, hot and newest threads), content versions, title search with a daily quota, the latest
 * threads, the boards, a board's threads (paged, sorted), the post permission of a board and the
 * signed-in user's view history. Hidden threads and threads by blocked users are served as they
 * are; the app filters them.
 */
package forumstub

import java.text.SimpleDateFormat
import java.util.Date

private const val PAGE_SIZE = 20

fun ForumServer.browseRoutes() {
    get("/api/home/index") { call -> ok(call.home()) }

    get("/api/home") { call -> mapOf("code" to 0, "msg" to null, "data" to call.home()) }

    // Ad images: a wide banner (6:1) in a colour of the name, w pixels wide (?w=, default 1080).
    get("/static/ad/*") { call ->
        val width = (call.int("w") ?: 1080).coerceIn(60, 1080)
        Reply(solidPng(width, width / 6, call.path.hashCode()), contentType = "image/png")
    }

    // A hash of what the home or a board shows, so it changes when that content changes.
    get("/api/content/version") { call ->
        val shown = when (call.param("type")) {
            "home" -> state.threads.map { call.versionPart(it) } + state.ads.map { "${it.id}:${it.image}:${it.link}" }
            "forum" -> {
                val fid = call.int("fid") ?: return@get fail("缺少板块")
                state.threads.filter { it.fid == fid }.map { call.versionPart(it) }
            }
            else -> return@get fail("未知的内容类型")
        }
        ok(mapOf("version" to "v" + Integer.toHexString(shown.joinToString("|").hashCode())))
    }

    get("/api/search") { call ->
        val keyword = call.param("keyword").orEmpty().trim()
        if (keyword.isEmpty()) return@get fail("请输入主题标题关键词")
        val me = call.requireUser()
        val key = "${me.uid}:" + SimpleDateFormat("yyyy-MM-dd").format(Date())
        val used = state.searchCounts[key] ?: 0
        if (!me.isVip && used >= state.searchQuota) {
            return@get fail("今日 ${state.searchQuota} 次搜索已用完，开通 VIP 不限次数")
        }
        if (!me.isVip) state.searchCounts[key] = used + 1
        val found = state.threads.filter { it.subject.contains(keyword, ignoreCase = true) }.sortedByDescending { it.lastpost }
        val quota = if (me.isVip) mapOf("unlimited" to true, "quota" to 0, "used" to 0, "remaining" to 0)
        else mapOf("unlimited" to false, "quota" to state.searchQuota, "used" to used + 1, "remaining" to state.searchQuota - used - 1)
        ok(found.map { call.post(it) }) + ("quota" to quota)
    }

    get("/api/thread/latest") { call ->
        call.page(null, state.threads.sortedByDescending { it.dateline })
    }

    get("/api/forums") { call ->
        val today = ForumState.now() - 24L * 60 * 60 * 1000
        ok(state.forums.map { forum ->
            val threads = state.threads.filter { it.fid == forum.fid }
            val posts = state.posts.filter { post -> threads.any { it.tid == post.tid } }
            mapOf(
                "fid" to forum.fid.toString(),
                "name" to forum.name,
                "description" to forum.description,
                "threads" to threads.size,
                "posts" to posts.size,
                "todayposts" to posts.count { it.dateline > today }
            )
        })
    }

    // sort: latest (pinned first, then last reply), hot (replies, then views), digest (digest only).
    get("/api/forum/threads") { call ->
        val forum = state.forums.find { it.fid == call.int("fid") } ?: return@get fail("板块不存在")
        val threads = state.threads.filter { it.fid == forum.fid }
        val sorted = when (call.param("sort") ?: "latest") {
            "hot" -> threads.sortedWith(compareByDescending<ForumState.Thread> { state.replyCount(it.tid) }.thenByDescending { it.views })
            "digest" -> threads.filter { it.digest > 0 }.sortedByDescending { it.lastpost }
            else -> threads.sortedWith(compareByDescending<ForumState.Thread> { it.displayorder > 0 }.thenByDescending { it.lastpost })
        }
        call.page(forum.name, sorted)
    }

    get("/api/forum/post_permission") { call ->
        val forum = state.forums.find { it.fid == call.int("fid") } ?: return@get fail("板块不存在")
        val me = call.user ?: return@get ok(mapOf("allowed" to false, "message" to "登录后才能发帖"))
        // The same rule as posting (ThreadRoutes.kt), with the group and credits it rests on.
        val (allowed, message) = state.postPermission(me, forum)
        ok(mapOf("allowed" to allowed, "message" to message, "allow" to allowed, "allow_post" to allowed,
            "groupid" to me.groupid, "group_name" to me.groupName, "credits" to me.credits))
    }

    get("/api/user/view_history") { call ->
        val me = call.requireUser()
        call.page(null, state.viewHistory[me.uid].orEmpty().mapNotNull { state.thread(it) })
    }
}

/** One page (?page=, ?page_size=) of [threads]: {name, page, page_size, total, list}. */
internal fun Call.page(name: String?, threads: List<ForumState.Thread>): Map<String, Any?> {
    val page = (int("page") ?: 1).coerceAtLeast(1)
    val size = (int("page_size") ?: PAGE_SIZE).coerceIn(1, 100)
    val list = threads.drop((page - 1) * size).take(size).map { post(it) }
    return ok(mapOf("name" to name, "page" to page, "page_size" to size, "total" to threads.size, "list" to list))
}

/** A thread as the app's Post reads it; times in seconds. */
private fun Call.post(thread: ForumState.Thread): Map<String, Any?> = mapOf(
    "tid" to thread.tid.toString(),
    "subject" to thread.subject,
    "author" to server.state.user(thread.authorid)?.username.orEmpty(),
    "authorid" to thread.authorid.toString(),
    "views" to thread.views,
    "replies" to server.state.replyCount(thread.tid),
    "displayorder" to thread.displayorder,
    "digest" to thread.digest,
    "image" to server.state.postsOf(thread.tid).firstOrNull()?.let { firstImage(it.message) },
    "dateline" to thread.dateline / 1000,
    "lastpost" to thread.lastpost / 1000
)

private fun Call.versionPart(t: ForumState.Thread): String =
    "${t.tid}:${t.subject}:${t.authorid}:${t.displayorder}:${t.digest}:${t.lastpost}:${server.state.replyCount(t.tid)}"

/** The home: the newest pinned notice of 站务公告, image threads as banners, ads, hot and newest threads. */
private fun Call.home(): Map<String, Any?> {
    val state = server.state
    val notice = state.threads.filter { it.fid == 3 && it.displayorder > 0 }.maxByOrNull { it.dateline }
    val shown = state.threads.filter { it.displayorder >= 0 }
    val banners = shown.sortedByDescending { it.dateline }
        .mapNotNull { t -> state.postsOf(t.tid).firstOrNull()?.let { firstImage(it.message) }?.let { t to it } }
        .take(5)
    return mapOf(
        "announcement" to notice?.let { mapOf("subject" to it.subject, "message" to state.postsOf(it.tid).firstOrNull()?.message) },
        "banner" to banners.map { (t, image) -> mapOf("tid" to t.tid.toString(), "subject" to t.subject, "image" to image) },
        "ads" to state.ads.map { ad ->
            fun abs(path: String) = if (path.startsWith("http")) path else baseUrl + path
            mapOf("id" to ad.id.toString(), "image" to abs(ad.image), "link" to abs(ad.link))
        },
        "hot" to state.threads.sortedWith(compareByDescending<ForumState.Thread> { state.replyCount(it.tid) }.thenByDescending { it.views })
            .take(10).map { post(it) },
        "new" to state.threads.sortedByDescending { it.dateline }.take(30).map { post(it) }
    )
}
