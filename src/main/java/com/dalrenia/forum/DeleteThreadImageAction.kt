/*
 * Deletes one thread image through the API; on success it drops the URL from the image list and
 * message text and clears the thread cache, otherwise shows the server or exception message.
 */
package com.dalrenia.forum

import androidx.compose.runtime.MutableState

internal suspend fun deleteThreadImageAction(
    tid: String,
    imageUrl: String,
    saving: MutableState<Boolean>,
    resultText: MutableState<String>,
    originalImages: MutableState<List<String>>,
    messageState: MutableState<String>,
    deletingImage: MutableState<String?>
) {
    saving.value = true
    resultText.value = ""
    try {
        val resp = ApiClient.api.deleteThreadImage(tid, imageUrl)
        if (resp.code == 0) {
            originalImages.value = originalImages.value.filterNot { it == imageUrl }
            messageState.value = removeImageCode(messageState.value, imageUrl)
            deletingImage.value = null
            ContentCache.clearThread(tid)
        } else {
            resultText.value = resp.message ?: "图片删除失败"
        }
    } catch (ex: Exception) {
        resultText.value = ex.message ?: "图片删除失败"
    } finally {
        // Reset in finally so every outcome, including exceptions, clears saving.
        saving.value = false
    }
}
