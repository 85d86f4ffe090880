/*
 * Asks the server for the forum's content version and refetches threads only when it differs from
 * the cached version. If the version can't be read and there is no cache, it fetches with a null
 * version. In every other case it keeps the cached list and only clears loading.
 */
package com.dalrenia.forum

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

suspend fun refreshThreadsIfChanged(
    fid: String,
    cachedForum: CachedForum?,
    scope: CoroutineScope,
    sort: MutableState<String>,
    refreshing: MutableState<Boolean>,
    message: MutableState<String>,
    forumData: MutableState<ForumThreadData?>,
    currentPage: MutableState<Int>,
    loading: MutableState<Boolean>
) {
    try {
        val response = ApiClient.api.getContentVersion("forum", fid)
        val version = response.data?.version
        // A non-zero code or a blank version counts as unknown.
        if (response.code != 0 || version.isNullOrBlank()) {
            if (cachedForum == null) {
                fetchThreads(scope, sort, fid, cachedForum, refreshing, message, forumData, currentPage, loading, null)
            } else {
                loading.value = false
            }
            return
        }
        if (cachedForum?.version == version) {
            loading.value = false
        } else {
            // A null cachedForum also lands here, because a null version never equals a non-blank
            // one.
            fetchThreads(scope, sort, fid, cachedForum, refreshing, message, forumData, currentPage, loading, version)
        }
    } catch (_: Exception) {
        // An exception from the version request follows the same rule as an unknown version.
        if (cachedForum == null) {
            fetchThreads(scope, sort, fid, cachedForum, refreshing, message, forumData, currentPage, loading, null)
        } else {
            loading.value = false
        }
    }
}
