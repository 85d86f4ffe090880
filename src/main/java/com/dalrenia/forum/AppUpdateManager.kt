/*
 * Skips the request when no domain is set, or, unless forced, when the last attempt was within six
 * hours. Otherwise it asks the server with this build's version code.
 */
package com.dalrenia.forum

/** 版本检查：向服务器报告当前版本号，有新版本时回调更新信息，否则回调 null。 */
object AppUpdateManager {
    private const val MIN_INTERVAL_MILLIS = 6L * 60 * 60 * 1000
    private var lastCheck = 0L

    /** force 跳过 6 小时内只查一次的限制。 */
    suspend fun check(force: Boolean, callback: (AppUpdateInfo?) -> Unit) {
        val now = System.currentTimeMillis()
        if (DomainManager.domain.isBlank() || (!force && now - lastCheck < MIN_INTERVAL_MILLIS)) {
            callback(null)
            return
        }
        // The time is stamped before the request, so a failed check also waits six hours; the
        // stamp is kept in memory only.
        lastCheck = now
        val response = runCatching { ApiClient.api.checkAppUpdate(BuildConfig.VERSION_CODE) }.getOrNull()
        callback(if (response?.code == 0) response.data else null)
    }
}

data class AppUpdateResponse(val code: Int, val message: String? = null, val data: AppUpdateInfo? = null)
