/*
 * Asks the API to buy a field of thread tid and shows the server's message in replyMsgState. On
 * success it clears the profile cache and reloads the thread through loadThread, passing along the
 * caller's states.
 */
package com.dalrenia.forum

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun buyFieldAction(
    tid: String,
    contact: CategoryInfo,
    replyMsgState: MutableState<String>,
    scope: CoroutineScope,
    focusPid: String?,
    onLogin: () -> Unit,
    refreshingState: MutableState<Boolean>,
    dataState: MutableState<ThreadData?>,
    replyPageState: MutableState<Int>,
    favoriteState: MutableState<Boolean>,
    likedState: MutableState<Boolean>,
    likeCountState: MutableState<Int>,
    loadingState: MutableState<Boolean>,
) {
    try {
        // A null optionid falls back to 7.
        val r = ApiClient.api.buyField(UserStore.token, tid, contact.optionid ?: 7)
        replyMsgState.value = r.message ?: ""
        if (r.code == 0) {
            ProfileCache.clear()
            loadThread(scope, tid, focusPid, onLogin, refreshingState, replyMsgState, dataState, replyPageState, favoriteState, likedState, likeCountState, loadingState)
        }
    } catch (e: Exception) {
        // On an exception the thread is not reloaded; only the shown message changes.
        replyMsgState.value = e.message ?: "购买失败"
    }
}
