/*
 * Deletes a thread on the server while deleting is true. On success it removes the thread from the
 * list, clears its forum's cached content, calls PostCache.clear() and nulls deleteTarget.
 */
package com.dalrenia.forum

import androidx.compose.runtime.MutableState

suspend fun removeThread(
    thread: MyThreadItem,
    deleting: MutableState<Boolean>,
    threads: MutableState<List<MyThreadItem>>,
    deleteTarget: MutableState<MyThreadItem?>,
    error: MutableState<String>
) {
    deleting.value = true
    try {
        val resp = ApiClient.api.deletePost(thread.tid)
        if (resp.code == 0) {
            threads.value = threads.value.filter { it.tid != thread.tid }
            thread.fid?.let {
                // The forum id becomes a String cache key; a null fid skips this step.
                ContentCache.clearForum(it.toString())
            }
            PostCache.clear()
            deleteTarget.value = null
        } else {
            error.value = resp.message ?: "删除失败"
        }
    } catch (e: Exception) {
        error.value = e.message ?: "删除失败"
    } finally {
        // Reset in finally, so deleting also ends when the call throws.
        deleting.value = false
    }
}
