/*
 * When invoked, stores the reply's pid as text in the shared deletion state.
 */
package com.dalrenia.forum

import androidx.compose.runtime.MutableState

class DeleteReplyAction(
    private val reply: Reply,
    private val deleteReplyPid: MutableState<String?>
) : () -> Unit {

    override fun invoke() {
        deleteReplyPid.value = reply.pid.toString()
    }
}
