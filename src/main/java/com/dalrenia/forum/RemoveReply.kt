/*
 * Deletes a reply on the server by its tid and pid. On a code-0 response it drops the reply from
 * the list, lowers the total and bumps reloadKey; any failure only sets error.
 */
package com.dalrenia.forum

import androidx.compose.runtime.MutableState

/**
 * 删除回复
 */
suspend fun removeReply(
    reply: MyReplyItem,
    replies: MutableState<List<MyReplyItem>>,
    totalCount: MutableState<Int>,
    reloadKey: MutableState<Int>,
    error: MutableState<String>
) {
    try {
        val resp = ApiClient.api.deleteReply(
            reply.tid, reply.pid
        )
        if (resp.code == 0) {
            replies.value = replies.value.filter { it.pid != reply.pid }
            // Clamped so the count never drops below zero.
            totalCount.value = (totalCount.value - 1).coerceAtLeast(0)
            reloadKey.value++
        } else {
            error.value = resp.message ?: "删除回复失败"
        }
    } catch (e: Exception) {
        error.value = e.message ?: "删除回复失败"
    }
}
