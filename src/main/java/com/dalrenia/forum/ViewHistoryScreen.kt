/*
 * Shows the user's paginated view history as a list with pull-to-refresh and a load-more button.
 * All state lives in remembered variables inside the composable, and the local load function is
 * the only code that fetches from ApiClient.api.getViewHistory and writes the results. The first
 * composition, a pull gesture and the load-more button all funnel into load. The list area shows
 * exactly one of four states, chosen in priority order: loading, error, empty or posts.
 */
package com.dalrenia.forum

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ViewHistoryScreen(onBack: () -> Unit, onOpenThread: (String) -> Unit) {
    var loading by remember { mutableStateOf(true) }
    var refreshing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    var posts by remember { mutableStateOf<List<Post>>(emptyList()) }
    var total by remember { mutableStateOf(0) }
    var page by remember { mutableStateOf(1) }
    var loadingMore by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // With append false, the fetched page replaces the list; with append true, it is added after
    // the current posts. The error is cleared up front so a stale message doesn't outlive a
    // successful retry.
    suspend fun load(pageNum: Int = 1, append: Boolean = false) {
        if (append) loadingMore = true else loading = true
        error = ""
        try {
            val resp = ApiClient.api.getViewHistory(page = pageNum)
            if (resp.code == 0) {
                val newList = resp.data?.list ?: emptyList()
                // For example, current tids [1, 2] plus a new page [2, 3] gives [1, 2, 3], because
                // distinctBy keeps the first occurrence.
                posts = if (append) (posts + newList).distinctBy { it.tid } else newList
                // If the server omits total, it falls back to the list size, which hides the
                // load-more button.
                total = resp.data?.total ?: posts.size
                // The next load-more asks for this page plus one, so trusting the server's page
                // keeps the count in step.
                page = resp.data?.page ?: pageNum
            } else error = resp.message ?: "加载失败"
        } catch (e: Exception) {
            error = e.message ?: "网络错误"
        } finally {
            loading = false
            refreshing = false
            loadingMore = false
        }
    }

    LaunchedEffect(Unit) { load() }

    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = { refreshing = true },
        modifier = Modifier.fillMaxSize()
    ) {
        // Restarts whenever refreshing changes; when load resets it to false, the effect runs
        // again but does nothing.
        LaunchedEffect(refreshing) {
            if (refreshing) load()
        }

        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(vertical = 12.dp)
        ) {
            item {
                Button(
                    onClick = onBack,
                    modifier = Modifier.padding(horizontal = 12.dp)
                ) { Text("‹") }
                Text("浏览历史", modifier = Modifier.padding(16.dp), style = MaterialTheme.typography.titleLarge)
            }
            when {
                // A refresh calls load without append, which sets loading, so the list is replaced
                // by this text until the fetch ends.
                loading -> item { Text("加载中…", modifier = Modifier.padding(16.dp)) }
                // A failed load-more also sets error, so the already loaded posts are hidden
                // behind the message.
                error.isNotBlank() -> item { Text(error, modifier = Modifier.padding(16.dp)) }
                posts.isEmpty() -> item {
                    Text("暂无浏览历史", modifier = Modifier.padding(16.dp))
                }
                else -> {
                    // Keyed by tid, so the tids must be unique (load more drops repeats).
                    val postContent = PostItemContent(posts, onOpenThread)
                    items(
                        posts.size,
                        key = IndexedItemKey({ (it as Post).tid }, posts),
                        contentType = IndexedItemContentType(NullItemContentType, posts)
                    ) { index -> with(postContent) { invoke(index) } }
                    // For example, with total 25 and 20 posts loaded, the button appears; at 25 it
                    // disappears.
                    if (posts.size < total) {
                        item {
                            // It is disabled while a page is loading, so repeated taps can't start
                            // overlapping requests for the same page.
                            Button(
                                onClick = {
                                    scope.launch { load(pageNum = page + 1, append = true) }
                                },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(16.dp),
                                enabled = !loadingMore
                            ) { Text(if (loadingMore) "加载中…" else "加载更多") }
                        }
                    }
                }
            }
        }
    }
}
