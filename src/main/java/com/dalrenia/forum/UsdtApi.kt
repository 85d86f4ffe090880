/*
 * Calls the order console's HTTP endpoints with its own OkHttpClient. Each public method picks a
 * path and either GET query pairs or a POST body. get or post then builds the request, and send
 * runs it on the IO dispatcher, rejects non-2xx statuses with an IOException and parses the body
 * into a UsdtResponse of the requested type. The token travels in a "token" header. usdtApi is the
 * shared instance, and apiErrorMessage turns the thrown errors into display text.
 */
package com.dalrenia.forum

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import java.util.concurrent.TimeUnit

/** 订单后台接口的返回：{ok, data, error}。 */
class UsdtResponse<T>(val ok: Boolean = false, val data: T, val error: String? = null)

data class AdminConsoleData(
    val users: List<UserProfile> = emptyList(),
    val posts: List<ForumItem> = emptyList(),
    val replies: List<ReplyItem> = emptyList(),
    val usdtOrders: List<AdminUsdtVipOrder> = emptyList()
)

data class AdminKeysData(val keys: List<AdminKeyItem> = emptyList())

data class OrderMessagesData(val messages: List<UsdtSupportMessage> = emptyList(), val message: String? = null)

data class OrderStatusData(val order: AdminUsdtVipOrder, val message: String? = null)

/** 只带一句提示的返回。 */
data class ConsoleActionResult(val message: String? = null)

data class AdvancedConfigData(val config: AdminAdvancedConfig = AdminAdvancedConfig())

/** 服务端保存的一份配置：原文与解析后的内容。 */
data class ConsoleConfigText(val raw: String? = null, val config: JsonElement? = null)

/**
 * 订单后台（AdminScreen(prefs, ...)）的接口。不经 ApiClient：服务地址与 token 每次调用时传入，
 * 取自登录时保存的 qjw_user。
 */
class UsdtApi {
    /**
     * One client serves every call; a connect taking over 15 seconds or a read taking over 20
     * seconds fails with an IOException.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()
    private val gson = Gson()
    /**
     * serializeNulls keeps null map values, so approveVip with a null uid or days sends an
     * explicit JSON null instead of dropping the key.
     */
    private val bodyGson = GsonBuilder().serializeNulls().create()
    /**
     * Used only by prettyJson, to indent values for display.
     */
    private val prettyGson = GsonBuilder().setPrettyPrinting().serializeNulls().create()

    suspend fun adminData(baseUrl: String, token: String) =
        get<AdminConsoleData>(baseUrl, token, "api/console/data")

    /**
     * Reuses the AdminConsoleData shape; query is sent as the q parameter.
     */
    suspend fun listUsers(baseUrl: String, token: String, query: String) =
        get<AdminConsoleData>(baseUrl, token, "api/console/users", "q" to query)

    suspend fun listKeys(baseUrl: String, token: String) =
        get<AdminKeysData>(baseUrl, token, "api/console/keys")

    suspend fun listOrderMessages(baseUrl: String, token: String, orderNo: String) =
        get<OrderMessagesData>(baseUrl, token, "api/console/order/messages", "order_no" to orderNo)

    suspend fun sendAdminOrderReply(baseUrl: String, token: String, orderNo: String, message: String) =
        post<OrderMessagesData>(baseUrl, token, "api/console/order/reply", mapOf("order_no" to orderNo, "message" to message))

    suspend fun updateAdminOrderStatus(baseUrl: String, token: String, orderNo: String, status: String) =
        post<OrderStatusData>(baseUrl, token, "api/console/order/status", mapOf("order_no" to orderNo, "status" to status))

    /**
     * value is sent as a JSON boolean, so the server receives true or false, not a string.
     */
    suspend fun setAdmin(baseUrl: String, token: String, userId: String, admin: Boolean) =
        post<ConsoleActionResult>(baseUrl, token, "api/console/user/admin", mapOf("uid" to userId, "value" to admin))

    suspend fun setUserEnabled(baseUrl: String, token: String, userId: String, enabled: Boolean) =
        post<ConsoleActionResult>(baseUrl, token, "api/console/user/enabled", mapOf("uid" to userId, "value" to enabled))

    suspend fun setVipDays(baseUrl: String, token: String, userId: String, days: Int) =
        post<ConsoleActionResult>(baseUrl, token, "api/console/user/vip_days", mapOf("uid" to userId, "days" to days))

    suspend fun approveVip(baseUrl: String, token: String, userId: String?, days: Int?) =
        post<ConsoleActionResult>(baseUrl, token, "api/console/user/approve_vip", mapOf("uid" to userId, "days" to days))

    suspend fun adminResetPassword(baseUrl: String, token: String, userId: String) =
        post<AdminResetPasswordResult>(baseUrl, token, "api/console/user/reset_password", mapOf("uid" to userId))

    suspend fun deleteUser(baseUrl: String, token: String, userId: String) =
        post<ConsoleActionResult>(baseUrl, token, "api/console/user/delete", mapOf("uid" to userId))

    suspend fun banKey(baseUrl: String, token: String, cardKey: String) =
        post<ConsoleActionResult>(baseUrl, token, "api/console/key/ban", mapOf("card_key" to cardKey))

    suspend fun deletePost(baseUrl: String, token: String, postId: String) =
        post<ConsoleActionResult>(baseUrl, token, "api/console/post/delete", mapOf("post_id" to postId))

    suspend fun configUpgradeSettings(baseUrl: String, token: String) =
        get<ConfigUpgradeSettings>(baseUrl, token, "api/console/upgrade/settings")

    /**
     * bodyGson serializes the settings object field by field, nulls included.
     */
    suspend fun saveConfigUpgradeSettings(baseUrl: String, token: String, settings: ConfigUpgradeSettingsData) =
        post<ConsoleActionResult>(baseUrl, token, "api/console/upgrade/settings", settings)

    /**
     * Preview and execute send the same body built by importBody and differ only in path.
     */
    suspend fun previewConfigUpgradeImport(baseUrl: String, token: String, text: String, dryRun: Boolean, overwrite: Boolean) =
        post<ConsoleActionResult>(baseUrl, token, "api/console/upgrade/import/preview", importBody(text, dryRun, overwrite))

    suspend fun executeConfigUpgradeImport(baseUrl: String, token: String, text: String, dryRun: Boolean, overwrite: Boolean) =
        post<ConsoleActionResult>(baseUrl, token, "api/console/upgrade/import", importBody(text, dryRun, overwrite))

    suspend fun getAdvancedConfig(baseUrl: String, token: String) =
        get<AdvancedConfigData>(baseUrl, token, "api/console/advanced")

    suspend fun getVoiceConfig(baseUrl: String, token: String) =
        get<ConsoleConfigText>(baseUrl, token, "api/console/voice_config")

    suspend fun saveVoiceConfig(baseUrl: String, token: String, raw: String) =
        post<ConsoleActionResult>(baseUrl, token, "api/console/voice_config", mapOf("raw" to raw))

    /** 升级配置公开可读，不带 token。 */
    suspend fun getUpgradeConfig(baseUrl: String) =
        get<ConsoleConfigText>(baseUrl, null, "api/console/upgrade_config")

    suspend fun saveUpgradeConfig(baseUrl: String, token: String, raw: String) =
        post<ConsoleActionResult>(baseUrl, token, "api/console/upgrade_config", mapOf("raw" to raw))

    /**
     * Serializes any value with indentation, keeping nulls.
     */
    fun prettyJson(value: Any?): String = prettyGson.toJson(value)

    private fun importBody(text: String, dryRun: Boolean, overwrite: Boolean) =
        mapOf("text" to text, "dry_run" to dryRun, "overwrite" to overwrite)

    /**
     * Trailing slashes on baseUrl are stripped before one is added, so a base with or without a
     * final "/" yields a single separator. An invalid result makes toHttpUrl throw
     * IllegalArgumentException.
     */
    private fun url(baseUrl: String, path: String): HttpUrl.Builder =
        (baseUrl.trimEnd('/') + "/" + path).toHttpUrl().newBuilder()

    private suspend inline fun <reified T> get(baseUrl: String, token: String?, path: String, vararg query: Pair<String, String>): UsdtResponse<T> {
        // addQueryParameter percent-encodes each pair, so a search text with spaces or & stays a
        // single q value.
        val url = url(baseUrl, path).apply { query.forEach { (k, v) -> addQueryParameter(k, v) } }.build()
        // When token is null, no header is set.
        return send(Request.Builder().url(url).apply { token?.let { header("token", it) } }.build())
    }

    private suspend inline fun <reified T> post(baseUrl: String, token: String, path: String, body: Any): UsdtResponse<T> {
        // The body can be any object or map; it is turned into JSON and sent with a UTF-8 JSON
        // content type.
        val requestBody = bodyGson.toJson(body).toRequestBody("application/json; charset=utf-8".toMediaType())
        return send(Request.Builder().url(url(baseUrl, path).build()).header("token", token).post(requestBody).build())
    }

    // The request runs on an IO thread; its answer is handed back on the main thread, where the
    // console's state lives.
    private suspend inline fun <reified T> send(request: Request): UsdtResponse<T> = withContext(Dispatchers.Main) {
        withContext(Dispatchers.IO) {
            // use closes the response on every path. A non-2xx status throws IOException such as
            // "HTTP 502", which apiErrorMessage turns into the network-error text.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                // TypeToken rebuilds UsdtResponse<T> at runtime from the reified T; only T's own
                // class is passed, so any type arguments of T itself are not included.
                gson.fromJson<UsdtResponse<T>>(
                    response.body!!.charStream(),
                    TypeToken.getParameterized(UsdtResponse::class.java, T::class.java).type
                )
            }
        }
    }
}

/**
 * A single shared instance, so every caller reuses the same client and its connection pool.
 */
val usdtApi = UsdtApi()

/** 接口失败时显示的文字：服务端给出的错误原样显示，网络错误统一提示，其余用 [fallback]。 */
fun apiErrorMessage(error: Throwable, fallback: String): String = when (error) {
    is IllegalStateException -> error.message?.takeIf { it.isNotBlank() } ?: fallback
    is IOException -> "$fallback：网络错误，请稍后重试"
    else -> fallback
}
