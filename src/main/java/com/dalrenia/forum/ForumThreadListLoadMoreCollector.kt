/*
 * Watches a stream of list indices and asks loadMoreThreads for the next page of threads once the
 * index nears the end of the loaded list.
 */
package com.dalrenia.forum

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

class ForumThreadListLoadMoreCollector(
    private val forumData: MutableState<ForumThreadData?>,
    private val scope: CoroutineScope,
    private val loadingMore: MutableState<Boolean>,
    private val fid: String,
    private val currentPage: MutableState<Int>,
    private val sort: MutableState<String>,
    private val message: MutableState<String>
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        val data = forumData.value
        // Example: with 20 threads lastIndex is 19, so indices 17 and above trigger loading; with
        // no data nothing loads.
        if (data != null && value >= data.list.lastIndex - 2) {
            loadMoreThreads(
                scope, forumData, loadingMore, fid,
                currentPage, sort, message
            )
        }
    }
}
