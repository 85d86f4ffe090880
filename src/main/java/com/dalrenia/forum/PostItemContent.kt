/*
 * Draws the post at a given index of items as a PostCard in a lazy list row, passing along
 * onOpenThread, which receives a String.
 */
package com.dalrenia.forum

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dalrenia.forum.component.PostCard

class PostItemContent(
    private val items: List<Post>,
    private val onOpenThread: (String) -> Unit
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        PostCard(
            items[index],
            onOpenThread,
            true,
            Int.MAX_VALUE
        )
    }
}
