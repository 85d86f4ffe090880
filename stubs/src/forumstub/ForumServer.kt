/*
 * Stand-in for the forum's server, which cannot be had here: a small HTTP server (JDK HttpServer)
 * that serves the endpoints the app's API interfaces declare, from its own in-memory state
 * (ForumState, seeded with a few users, boards and threads). Every answer is computed from the
 * request and that state. Started in-process by the tests on a free port, and by the README's
 * start command.
 */
package forumstub

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors

/** What a handler answers: serialized as JSON with HTTP 200 unless [status] says otherwise. */
class Reply(val body: Any?, val status: Int = 200, val contentType: String = "application/json; charset=utf-8")

/** Thrown by a handler to answer {code, message} at once (e.g. not signed in). */
class Refusal(val code: Int, override val message: String) : RuntimeException(message)

/** One request as the handlers see it. */
class Call(val server: ForumServer, val exchange: HttpExchange, val path: String, private val rawBody: ByteArray) {
    val query: Map<String, String> = parseForm(exchange.requestURI.rawQuery)
    val headers get() = exchange.requestHeaders
    private val contentType = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
    val form: Map<String, String> =
        if (contentType.startsWith("application/x-www-form-urlencoded")) parseForm(String(rawBody, Charsets.UTF_8)) else emptyMap()
    val json: JsonObject? by lazy {
        if (contentType.startsWith("application/json") && rawBody.isNotEmpty())
            runCatching { JsonParser.parseString(String(rawBody, Charsets.UTF_8)).asJsonObject }.getOrNull()
        else null
    }

    /** A parameter from the query string, the form body or a JSON body, in that order. */
    fun param(name: String): String? =
        query[name] ?: form[name] ?: json?.get(name)?.let { if (it.isJsonNull) null else if (it.isJsonPrimitive) it.asString else it.toString() }

    fun int(name: String): Int? = param(name)?.trim()?.toIntOrNull()

    /** The signed-in user named by the "token" header, or null. */
    val user: ForumState.User? by lazy { headers.getFirst("token")?.let { server.state.userByToken(it) } }

    fun requireUser(): ForumState.User = user ?: throw Refusal(401, "请先登录")

    fun requireAdmin(): ForumState.User = requireUser().also { if (!it.isAdmin) throw Refusal(403, "没有管理权限") }

    /** The server's own address as the client reached it, e.g. http://127.0.0.1:8080/ */
    val baseUrl: String get() = "http://" + (headers.getFirst("Host") ?: "127.0.0.1:${server.port}") + "/"

    /** Stored text with its relative [img]static/... codes made absolute for this client. */
    fun absolute(text: String): String = text.replace("[img]static/", "[img]${baseUrl}static/")

    /** The first image of a stored text as an absolute URL, or null. */
    fun firstImage(text: String): String? =
        Regex("""\[img](static/[^\[]+)\[/img]""").find(text)?.groupValues?.get(1)?.let { baseUrl + it }
}

class ForumServer(val state: ForumState = ForumState()) {
    private val gson: Gson = GsonBuilder().serializeNulls().create()
    private val routes = mutableMapOf<String, (Call) -> Any?>()
    private var http: HttpServer? = null

    val port: Int get() = http?.address?.port ?: 0
    val url: String get() = "http://127.0.0.1:$port/"

    init {
        startRoutes()
        peopleRoutes()
        vipRoutes()
        browseRoutes()
        adminRoutes()
        consoleRoutes()
        threadRoutes()
    }

    /** A path ending in "/" + "*" serves every path below it. */
    fun get(path: String, handler: (Call) -> Any?) { routes["GET $path"] = handler }
    fun post(path: String, handler: (Call) -> Any?) { routes["POST $path"] = handler }

    /** Starts on 127.0.0.1; port 0 picks a free one. */
    fun start(port: Int = 0): ForumServer {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.executor = Executors.newFixedThreadPool(4)
        server.createContext("/") { exchange -> handle(exchange) }
        server.start()
        http = server
        return this
    }

    fun stop() {
        http?.stop(0)
        http = null
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trimEnd('/').ifEmpty { "/" }
        val body = exchange.requestBody.readBytes()
        val key = "${exchange.requestMethod} $path"
        // Exact paths first, then the longest wildcard route (ending in a star) that covers the path.
        val handler = routes[key] ?: routes.entries
            .filter { it.key.endsWith("/*") && key.startsWith(it.key.dropLast(1)) }
            .maxByOrNull { it.key.length }?.value
        val reply: Reply = try {
            if (handler == null) Reply(mapOf("code" to 404, "message" to "no such endpoint: $path"), 404)
            else {
                val result = synchronized(state) { handler(Call(this, exchange, path, body)) }
                result as? Reply ?: Reply(result)
            }
        } catch (refusal: Refusal) {
            Reply(mapOf("code" to refusal.code, "message" to refusal.message))
        } catch (e: Exception) {
            Reply(mapOf("code" to 500, "message" to (e.message ?: e.toString())), 500)
        }
        val bytes = when (val b = reply.body) {
            is ByteArray -> b
            is String -> b.toByteArray()
            else -> gson.toJson(b).toByteArray()
        }
        exchange.responseHeaders.add("Content-Type", reply.contentType)
        exchange.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}

/** {code: 0, message, data} */
fun ok(data: Any? = null, message: String? = null): Map<String, Any?> = mapOf("code" to 0, "message" to message, "data" to data)

/** {code, message} with a non-zero code */
fun fail(message: String, code: Int = 1): Map<String, Any?> = mapOf("code" to code, "message" to message, "data" to null)

internal fun parseForm(raw: String?): Map<String, String> =
    raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate { part ->
        val i = part.indexOf('=')
        val key = if (i < 0) part else part.substring(0, i)
        val value = if (i < 0) "" else part.substring(i + 1)
        URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
    }
