/*
 * Asks the server for post permission on a forum id and turns any failure into a fixed retry
 * message, except coroutine cancellation, which is rethrown.
 */
package com.dalrenia.forum

import kotlinx.coroutines.CancellationException

/** 发帖权限查询：服务器的答复，或请求失败时要显示的文字。 */
object PermissionManager {
    suspend fun request(fid: String): PermissionCheckResult =
        try {
            PermissionCheckResult(response = ApiClient.api.getPostPermissionDetail(fid))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            PermissionCheckResult(errorMessage = "发帖权限检查失败，请稍后重试")
        }
}
