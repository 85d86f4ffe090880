/*
 * Posts a reply to thread tid, quoting the target reply when one is set. On success it clears the
 * input and target, clears the profile and post caches, and refetches the thread into dataState
 * and ContentCache.
 */
package com.dalrenia.forum

import androidx.compose.runtime.MutableState

internal suspend fun replyToThreadAction(
    tid: String,
    replyTargetState: MutableState<Reply?>,
    replyTextState: MutableState<String>,
    replyMsgState: MutableState<String>,
    dataState: MutableState<ThreadData?>,
) {
    try {
        val target = replyTargetState.value
        // When replying to a specific post, prepend a quote of it
        val msg = if (target != null) {
            // Brackets are removed from the name so it cannot break the surrounding bracket tags.
            val name = target.author.username.replace("[", "").replace("]", "")
            // The quote prefers rawMessage and is cut to 300 characters after cleaning.
            val quoted = cleanDiscuzText(target.rawMessage ?: target.message).take(300)
            "[quote][color=#999999]" + name + " 发表于 " + formatForumTime(target.dateline) + "[/color]\n" + quoted +
                "[/quote]\n回复 @" + name + "：" + replyTextState.value.trim()
        } else {
            replyTextState.value.trim()
        }
        val r = ApiClient.api.reply(tid, msg)
        replyMsgState.value = r.message ?: ""
        if (r.code == 0) {
            ProfileCache.clear()
            replyTextState.value = ""
            replyTargetState.value = null
            PostCache.clear()
            val threadResponse = ApiClient.api.getThread(tid)
            // If the refetch fails, the old data stays although the reply was posted.
            if (threadResponse.code == 0) {
                dataState.value = threadResponse.data
                threadResponse.data?.let { ContentCache.saveThread(tid, it) }
            }
        }
    } catch (e: Exception) {
        replyMsgState.value = e.message ?: "回复失败"
    }
}
