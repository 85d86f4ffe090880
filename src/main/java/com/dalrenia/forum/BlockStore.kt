/*
 * Holds blocked uids as observable Compose state; each change assigns a new set instead of
 * mutating the old one, so readers see it.
 */
package com.dalrenia.forum

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** 当前登录用户的拉黑名单 uid。 */
object BlockStore {
    var blockedUids by mutableStateOf<Set<String>>(emptySet())
        private set

    /** 从接口刷新拉黑名单，未登录时清空 */
    suspend fun refresh() {
        if (!UserStore.isLogin()) {
            blockedUids = emptySet()
            return
        }
        val resp = ApiClient.api.getBlockedUsers()
        if (resp.code == 0) {
            // Each Int id becomes its decimal string, e.g. 1024 becomes "1024", to match the
            // String uids used by setBlocked; a non-zero code keeps the old set.
            blockedUids = resp.data?.list.orEmpty().map { it.toInt().toString() }.toSet()
        }
    }

    /** 拉黑 / 取消拉黑后本地即时更新 */
    fun setBlocked(uid: String, blocked: Boolean) {
        blockedUids = if (blocked) blockedUids + uid else blockedUids - uid
    }

    fun clear() { blockedUids = emptySet() }
}
