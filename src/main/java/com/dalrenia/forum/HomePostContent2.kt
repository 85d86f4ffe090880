/*
 * Renders items[i] as a PostCard that opens threads through onOpenThread, with the same body as
 * HomePostContent.
 */
package com.dalrenia.forum

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dalrenia.forum.component.PostCard

class HomePostContent2(
    private val items: List<Post>,
    private val onOpenThread: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // No filtering happens here, so each index produces exactly one card.
        items[i].let { post -> PostCard(post, onOpenThread) }
    }
}
