/*
 * Callable that passes the reply author's uid to onOpenUser when invoked.
 */
package com.dalrenia.forum

internal class OpenUserAction(
    private val onOpenUser: (String) -> Unit,
    private val reply: Reply,
) : () -> Unit {
    override fun invoke() = onOpenUser(reply.author.uid)
}
