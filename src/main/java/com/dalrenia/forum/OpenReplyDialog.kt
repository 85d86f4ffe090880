/*
 * When invoked, makes this reply the target, clears the draft and message left from any earlier
 * dialog, then shows the reply dialog.
 */
package com.dalrenia.forum

import androidx.compose.runtime.MutableState

class OpenReplyDialog(
    private val reply: Reply,
    private val replyTarget: MutableState<Reply?>,
    private val replyText: MutableState<String>,
    private val replyMsg: MutableState<String>,
    private val showReplyDialog: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        replyTarget.value = reply
        replyText.value = ""
        replyMsg.value = ""
        showReplyDialog.value = true
    }
}
