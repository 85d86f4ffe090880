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
        val user = state.userByToken(token)!!
        ok(mapOf("token" to token, "uid" to user.uid.toString(), "username" to user.username), "登录成功")
    }

    get("/api/user/profile") { call ->
        val user = state.user(call.int("uid")) ?: return@get fail("用户不存在")
        ok(profileJson(user))
    }

    // Images named in posts: a solid PNG in a colour of the name, w pixels wide (?w=, default 640).
    get("/static/img/*") { call ->
        val width = (call.int("w") ?: 640).coerceIn(16, 1080)
        Reply(solidPng(width, width * 2 / 3, call.path.hashCode()), contentType = "image/png")
    }

    get("/api/user/blocks") { call ->
        val me = call.requireUser()
        ok(mapOf("list" to me.blocked.sorted()))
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

/** A PNG of one solid colour (derived from [seed]), [w]×[h] pixels. */
fun solidPng(w: Int, h: Int, seed: Int): ByteArray {
    val image = java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB)
    val rgb = 0x406080 or (seed and 0x3f3f3f)
    for (y in 0 until h) for (x in 0 until w) image.setRGB(x, y, rgb)
    val out = java.io.ByteArrayOutputStream()
    javax.imageio.ImageIO.write(image, "png", out)
    return out.toByteArray()
}
