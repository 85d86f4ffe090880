package com.dalrenia.forum

import android.content.Context
import android.content.SharedPreferences
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Url
import java.util.concurrent.TimeUnit

/**
 * 论坛服务地址：从配置源拉取最新域名并缓存，同时带回维护公告与更新信息。
 * 配置源地址是设置项 "config_url"（qjw_domain），未设置时用 BuildConfig.DEFAULT_BASE_URL 下的配置。
 */
object DomainManager {
    private const val PREF = "qjw_domain"
    private const val KEY_DOMAIN = "domain"
    const val KEY_CONFIG_URL = "config_url"

    private var prefs: SharedPreferences? = null
    private val configSource = Retrofit.Builder()
        .baseUrl("http://localhost/")
        .client(OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).build())
        .callbackExecutor(ApiClient.mainThread)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ConfigService::class.java)

    /** 当前服务地址，"" 表示尚未取得。 */
    var domain: String = ""
        private set
    var configUpdateInfo: AppUpdateInfo? = null
        private set
    var maintenanceMessage: String? = null
        private set

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        domain = prefs?.getString(KEY_DOMAIN, "").orEmpty()
        configUpdateInfo = null
        maintenanceMessage = null
    }

    private fun configUrl(): String =
        prefs?.getString(KEY_CONFIG_URL, null)?.takeIf { it.isNotBlank() }
            ?: (BuildConfig.DEFAULT_BASE_URL + "app/config")

    /** 拉取配置；成功时更新并缓存域名，返回 true。失败时保留原域名。 */
    suspend fun updateDomain(): Boolean {
        val config = runCatching { configSource.fetch(configUrl()) }.getOrNull() ?: return false

        maintenanceMessage = config.maintenance?.takeIf { it.isNotBlank() }
        configUpdateInfo = config.update?.takeIf { it.versionCode > BuildConfig.VERSION_CODE }
            ?.let { AppUpdateInfo(it.versionName, it.downloadUrl, it.message, it.force) }
        val newDomain = config.domain.orEmpty()
        if (newDomain.isBlank()) return false
        domain = if (newDomain.endsWith("/")) newDomain else "$newDomain/"
        prefs?.edit()?.putString(KEY_DOMAIN, domain)?.apply()
        return true
    }
}

private interface ConfigService {
    @GET
    suspend fun fetch(@Url url: String): RemoteConfig
}

/** 配置源的内容：域名、维护公告（可空）与最新版本（可空）。 */
private data class RemoteConfig(val domain: String?, val maintenance: String?, val update: RemoteVersion?)

private data class RemoteVersion(
    val versionCode: Int,
    val versionName: String,
    val downloadUrl: String,
    val message: String,
    val force: Boolean
)
