/*
 * Click handler for a home post that closes search and then opens the post's thread by its tid.
 */
package com.dalrenia.forum

import androidx.compose.runtime.MutableState

class HomeScreenPostClick(
    private val onOpenThread: (String) -> Unit,
    private val post: Post,
    private val showSearch: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Search is hidden first, so the flag is already false when onOpenThread runs.
        showSearch.value = false; onOpenThread(post.tid)
    }
}
