/*
 * Forum server stand-in (see ForumServer.kt): the config source, version check, launch report,
 * sign-in and the signed-in user's own profile and block list.
 */
package forumstub

fun ForumServer.startRoutes() {
    // The config source: the address to use, a maintenance notice and the newest version.
    get("/app/config") { call ->
        if (state.configDown) return@get Reply(mapOf("error" to "unavailable"), 503)
        mapOf(
            "domain" to call.baseUrl,
            "maintenance" to state.maintenance,
            "update" to state.latestVersion
        )
    }

    post("/api/app/launch") { call ->
        val installId = call.param("install_id").orEmpty()
        if (installId.isBlank()) return@post fail("缺少安装标识")
        state.launches += installId to ForumState.now()
        ok()
    }

    get("/api/app/update") { call ->
        val current = call.int("version_code") ?: 0
        val latest = state.latestVersion?.takeIf { it.versionCode > current }
        ok(latest)
    }

    post("/api/login") { call ->
        val token = state.login(call.param("username").orEmpty().trim(), call.param("password").orEmpty())
            ?: return@post fail("用户名或密码错误")
        val user = call.server.state.userByToken(token)!!
        ok(mapOf("token" to token, "uid" to user.uid.toString(), "username" to user.username), "登录成功")
    }

    get("/api/user/profile") { call ->
        val user = state.user(call.int("uid")) ?: return@get fail("用户不存在")
        ok(profileJson(user))
    }

    get("/api/user/blocks") { call ->
        val me = call.requireUser()
        ok(mapOf("blocked" to false, "list" to me.blocked.sorted()))
    }
}

/** A user as UserProfile reads it. */
fun profileJson(user: ForumState.User): Map<String, Any?> = mapOf(
    "uid" to user.uid.toString(),
    "username" to user.username,
    "group_name" to user.groupName,
    "credits" to user.credits,
    "is_admin" to user.isAdmin,
    "is_enabled" to user.enabled,
    "is_vip" to user.isVip
)
