/*
 * Fetches the next page of the user's replies or threads, as picked by showReplies, and appends it
 * to the matching caller-owned state list. currentPage advances only on a code-0 response, so
 * after a failure the same page is requested again; for example, a failed call from page 2 leaves
 * it at 2, and the next call asks for page 3 once more.
 */
package com.dalrenia.forum

import androidx.compose.runtime.MutableState

/**
 * 加载更多回复/主题
 */
suspend fun loadMoreItems(
    showReplies: Boolean,
    targetUid: String,
    loadingMore: MutableState<Boolean>,
    currentPage: MutableState<Int>,
    replies: MutableState<List<MyReplyItem>>,
    totalCount: MutableState<Int>,
    error: MutableState<String>,
    threads: MutableState<List<MyThreadItem>>
) {
    loadingMore.value = true
    try {
        val nextPage = currentPage.value + 1
        if (showReplies) {
            val resp = ApiClient.api.getMyReplies(nextPage, uid = targetUid)
            if (resp.code == 0) {
                val newList = resp.data?.list ?: emptyList()
                replies.value = replies.value + newList
                // A response without a total keeps the old count.
                totalCount.value = resp.data?.total ?: totalCount.value
                currentPage.value = nextPage
            } else {
                error.value = resp.message ?: "加载更多失败"
            }
        } else {
            val resp = ApiClient.api.getMyThreads(nextPage, uid = targetUid)
            if (resp.code == 0) {
                val newList = resp.data?.list ?: emptyList()
                threads.value = threads.value + newList
                totalCount.value = resp.data?.total ?: totalCount.value
                currentPage.value = nextPage
            } else {
                error.value = resp.message ?: "加载更多失败"
            }
        }
    } catch (e: Exception) {
        error.value = e.message ?: "加载更多失败"
    } finally {
        // Cleared in finally so loading ends after success, after an error code and after an
        // exception.
        loadingMore.value = false
    }
}
