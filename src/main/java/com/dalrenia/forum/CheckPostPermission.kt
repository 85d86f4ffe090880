/*
 * Asks PermissionManager whether the user may post in forum fid and writes the answer into two
 * Compose states: a posting flag and a note shown beside it.
 */
package com.dalrenia.forum

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException

internal suspend fun checkPostPermission(
    fid: String,
    canCreatePost: MutableState<Boolean>,
    permissionNote: MutableState<String>
) {
    try {
        val result = PermissionManager.request(fid)
        when {
            // Success needs a non-null payload and code 0; anything else denies posting.
            result.response?.data != null && result.response.code == 0 -> {
                val data = result.response.data
                canCreatePost.value = data.allowPost == true
                permissionNote.value = buildString {
                    append(data.groupName ?: "当前用户组")
                    append(" · 积分 ")
                    append(data.credits)
                    // A null allowPost counts as denied, so the suffix is added.
                    if (!canCreatePost.value) {
                        append(" · 当前用户组不能发帖")
                    }
                }
            }
            else -> {
                canCreatePost.value = false
                permissionNote.value = result.response?.message
                    ?: result.errorMessage
                    ?: "当前用户组不能发帖"
            }
        }
    } catch (e: CancellationException) {
        // Rethrown so cancellation is not swallowed by the catch below.
        throw e
    } catch (_: Exception) {
        // 忽略权限检查失败
    }
}
