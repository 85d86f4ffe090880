/*
 * Sends an admin reply on a USDT VIP order, then reloads that order's message list. The outer
 * finally clears the busy flag on every path, including the early returns when sending fails.
 */
package com.dalrenia.forum

import androidx.compose.runtime.MutableState

internal suspend fun sendVipMessageAction(
    selected: AdminUsdtVipOrder,
    operating: MutableState<Boolean>,
    vipMessageInput: MutableState<String>,
    message: MutableState<String>,
    vipMessages: MutableState<List<UsdtSupportMessage>>,
) {
    operating.value = true
    try {
        try {
            val response = ApiClient.api.sendAdminUsdtVipMessage(id = selected.id, content = vipMessageInput.value.trim())
            if (response.code != 0) {
                message.value = response.message ?: "回复失败"
                return
            }
            message.value = response.message ?: "已回复用户"
            // The input is cleared only after code 0, so a failed send keeps the typed text for
            // another try.
            vipMessageInput.value = ""
        } catch (e: Exception) {
            message.value = e.message ?: "回复失败"
            return
        }
        try {
            val messageResponse = ApiClient.api.getAdminUsdtVipMessages(id = selected.id)
            // A non-zero code keeps the previous list, and code 0 with no data empties it.
            if (messageResponse.code == 0) vipMessages.value = messageResponse.data?.list ?: emptyList()
        } catch (e: Exception) {
            // Reloading the conversation is best effort; the reply itself already succeeded.
        }
    } finally {
        operating.value = false
    }
}
