/*
 * Forum server stand-in (see ForumServer.kt): people. Follows, blocks, a user's threads, private
 * conversations (one per pair of users, messages in the order sent), and the signed-in user's own
 * threads and replies with paging (deleting them is ThreadRoutes.kt's).
 */
package forumstub

/** State of this area, held by ForumState.people. */
class PeopleState {
    class Conversation(val plid: Int, val uids: Set<Int>, val messages: MutableList<Message> = mutableListOf())

    class Message(val pmid: Int, val authorid: Int, val message: String, val dateline: Long = ForumState.now())

    /** (follower uid, followed uid) */
    val follows = mutableSetOf<Pair<Int, Int>>()
    val conversations = mutableListOf<Conversation>()

    fun conversation(a: Int, b: Int): Conversation? = conversations.find { it.uids == setOf(a, b) }
}

fun ForumServer.peopleRoutes() {
    val people = state.people

    fun target(call: Call, name: String = "uid"): ForumState.User =
        state.user(call.int(name)) ?: throw Refusal(1, "用户不存在")

    fun followStatus(viewer: ForumState.User?, user: ForumState.User) = mapOf(
        "following" to (viewer != null && (viewer.uid to user.uid) in people.follows),
        "followers" to people.follows.count { it.second == user.uid },
        "following_count" to people.follows.count { it.first == user.uid }
    )

    fun conversationWith(me: ForumState.User, other: ForumState.User): PeopleState.Conversation {
        if (other.uid == me.uid) throw Refusal(1, "不能给自己发私信")
        return people.conversation(me.uid, other.uid)
            ?: PeopleState.Conversation(state.newId(), setOf(me.uid, other.uid)).also { people.conversations += it }
    }

    /** The signed-in user, and the uid whose content is asked for (their own, or any for an admin). */
    fun contentOwner(call: Call): Int {
        val me = call.requireUser()
        val uid = call.int("uid") ?: me.uid
        if (uid != me.uid && !me.isAdmin) throw Refusal(403, "只能查看自己的内容")
        return uid
    }

    get("/api/user/follow") { call ->
        ok(followStatus(call.user, target(call)))
    }

    post("/api/user/follow") { call ->
        val me = call.requireUser()
        val user = target(call)
        if (user.uid == me.uid) return@post fail("不能关注自己")
        if (call.param("follow") == "true") people.follows += me.uid to user.uid else people.follows -= me.uid to user.uid
        ok(followStatus(me, user))
    }

    post("/api/user/block") { call ->
        val me = call.requireUser()
        val user = target(call)
        if (user.uid == me.uid) return@post fail("不能拉黑自己")
        val block = call.param("block") == "true"
        if (block) me.blocked += user.uid else me.blocked -= user.uid
        ok(mapOf("blocked" to block, "list" to me.blocked.sorted()))
    }

    // A user's threads that everyone may see (none under review), newest first, paged as a board's.
    get("/api/user/posts") { call ->
        val user = target(call)
        call.page(null, state.threads.filter { it.authorid == user.uid && it.displayorder >= 0 }.sortedByDescending { it.dateline })
    }

    post("/api/pm/open") { call ->
        val conversation = conversationWith(call.requireUser(), target(call, "touid"))
        ok(mapOf("plid" to conversation.plid.toString()))
    }

    get("/api/pm/detail") { call ->
        val me = call.requireUser()
        val conversation = people.conversations.find { it.plid == call.int("plid") } ?: return@get fail("会话不存在")
        if (me.uid !in conversation.uids) return@get fail("无权查看该会话", 403)
        ok(mapOf(
            "plid" to conversation.plid.toString(),
            "list" to conversation.messages.map {
                mapOf(
                    "pmid" to it.pmid.toString(),
                    "uid" to it.authorid.toString(),
                    "username" to state.user(it.authorid)?.username,
                    "message" to it.message,
                    "dateline" to it.dateline / 1000
                )
            }
        ))
    }

    post("/api/pm/send") { call ->
        val me = call.requireUser()
        val other = target(call, "touid")
        val message = call.param("message").orEmpty().trim()
        if (message.isEmpty()) return@post fail("消息内容不能为空")
        if (me.uid in other.blocked) return@post fail("对方已拒收你的私信")
        val conversation = conversationWith(me, other)
        val pm = PeopleState.Message(state.newId(), me.uid, message)
        conversation.messages += pm
        ok(mapOf("plid" to conversation.plid.toString(), "pmid" to pm.pmid.toString()), "发送成功")
    }

    // My threads (those under review included) and my replies, newest first, 10 a page.
    get("/api/my/threads") { call ->
        val uid = contentOwner(call)
        val page = (call.int("page") ?: 1).coerceAtLeast(1)
        val list = state.threads.filter { it.authorid == uid }.sortedByDescending { it.dateline }
        ok(mapOf("total" to list.size, "list" to list.drop((page - 1) * 10).take(10).map {
            mapOf(
                "tid" to it.tid.toString(),
                "fid" to it.fid,
                "subject" to it.subject,
                "replies" to state.replyCount(it.tid),
                "views" to it.views,
                "dateline" to it.dateline / 1000
            )
        }))
    }

    get("/api/my/replies") { call ->
        val uid = contentOwner(call)
        val page = (call.int("page") ?: 1).coerceAtLeast(1)
        val list = state.posts.filter { it.authorid == uid && !it.first }.sortedByDescending { it.pid }
        ok(mapOf("total" to list.size, "list" to list.drop((page - 1) * 10).take(10).map {
            mapOf(
                "tid" to it.tid.toString(),
                "pid" to it.pid.toString(),
                "subject" to state.thread(it.tid)?.subject,
                "message" to it.message,
                "dateline" to it.dateline / 1000
            )
        }))
    }
}
