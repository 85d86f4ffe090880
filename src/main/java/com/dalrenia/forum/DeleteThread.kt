/*
 * Deletes thread tid via the API, calling onDeleted on code 0 and otherwise showing the error in
 * replyMsg.
 */
package com.dalrenia.forum

import androidx.compose.runtime.MutableState

suspend fun deleteThread(
    tid: String,
    onDeleted: (String) -> Unit,
    deletingThread: MutableState<Boolean>,
    replyMsg: MutableState<String>,
    showDeleteThread: MutableState<Boolean>
) {
    deletingThread.value = true
    try {
        val res = ApiClient.api.deletePost(tid)
        if (res.code == 0) {
            onDeleted("")
        } else {
            replyMsg.value = res.message ?: "删除主题失败"
        }
    } catch (e: Exception) {
        replyMsg.value = e.message ?: "删除主题失败"
    } finally {
        // Runs after success, error or exception, so the progress flag and the dialog both reset.
        deletingThread.value = false
        showDeleteThread.value = false
    }
}
