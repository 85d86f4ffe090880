/*
 * Shows the list of forums, letting the user open one by its fid or pull down to reload. A cached
 * list is read once and shown at once. Only when that cache is empty does a fetch start on first
 * display. Both that fetch and pull-to-refresh go through loadForums, which writes the screen's
 * remembered states and saves a good result back to the cache.
 */
package com.dalrenia.forum

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ForumListScreen(
    onOpenForum: (String) -> Unit,
) {
    // Read once per composition lifetime; a null result is what marks the screen as having nothing
    // to show yet.
    val initialForums   = remember { ForumCache.get() }
    val forums          = remember { mutableStateOf(initialForums ?: emptyList<ForumItem>()) }
    // The spinner is shown only on a cold start; with cached data, the list appears immediately
    // and loading is never true.
    val loading         = remember { mutableStateOf(initialForums == null) }
    val message         = remember { mutableStateOf("") }
    val refreshing      = remember { mutableStateOf(false) }
    val scope           = rememberCoroutineScope()

    // Only fetch on first display when nothing was cached
    LaunchedEffect(Unit) {
        // This uses the value captured at first composition, so a later cache write never
        // retriggers this effect.
        if (initialForums == null) {
            loadForums(scope, refreshing, message, forums, loading)
        }
    }

    // Pull-to-refresh reuses loadForums, so the refreshing flag drives this box's indicator for
    // both the first load and later reloads.
    PullToRefreshBox(
        isRefreshing = refreshing.value,
        onRefresh = { loadForums(scope, refreshing, message, forums, loading) },
        modifier = Modifier.fillMaxSize(),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(15.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("板块", style = MaterialTheme.typography.headlineSmall)
            }

            Spacer(modifier = Modifier.height(15.dp))

            // Branch order matters: the spinner wins over an empty list, so "暂无板块" appears only
            // after a load has finished.
            if (loading.value) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 48.dp),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator()
                }
            } else if (forums.value.isEmpty()) {
                Text("暂无板块")
            } else {
                LazyColumn {
                    // Compose requires each key to be unique within the list, so two forums
                    // sharing a fid would break this list.
                    items(forums.value, key = { it.fid }) { item ->
                        ForumItemContent(
                            forums = forums.value,
                            onOpenForum = onOpenForum,
                            item = item
                        )
                    }
                }
            }

            // A failed load keeps the previous forums, so this error text can appear under a
            // still-populated list.
            if (message.value.isNotEmpty()) {
                Text(message.value)
            }
        }
    }
}

private fun loadForums(
    scope: CoroutineScope,
    refreshing: MutableState<Boolean>,
    message: MutableState<String>,
    forums: MutableState<List<ForumItem>>,
    loading: MutableState<Boolean>
) {
    // This runs in the screen's composition scope, so the request is cancelled if the screen
    // leaves composition.
    scope.launch {
        refreshing.value = true
        // Clearing the message first keeps an old error from lingering once a retry starts.
        message.value = ""

        try {
            val response = ApiClient.api.getForums()
            if (response.code == 0) {
                // A success with null data becomes an empty list, and that empty list is cached as
                // well.
                forums.value = response.data ?: emptyList()
                ForumCache.save(forums.value)
            } else {
                message.value = response.message ?: "加载失败"
            }
        } catch (e: Exception) {
            // Any exception, including a parse error, ends up here; it is shown as text rather
            // than rethrown.
            message.value = e.message ?: "网络错误"
        } finally {
            // This runs in finally, so the spinner stops even on failure; with no data, the empty
            // text and the error then show together.
            loading.value = false
            refreshing.value = false
        }
    }
}

/** 板块列表的一项：名称、简介与主题 / 帖子 / 今日数，点开进入板块；除最后一项外下面留出间隔。 */
@Composable
fun ForumItemContent(forums: List<ForumItem>, onOpenForum: (String) -> Unit, item: ForumItem) {
    Card(onClick = { onOpenForum(item.fid) }, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp)) {
            Text(item.name, style = MaterialTheme.typography.titleMedium)
            item.description?.takeIf { it.isNotBlank() }?.let {
                Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Spacer(Modifier.height(6.dp))
            Text(
                "主题 ${item.threads} · 帖子 ${item.posts} · 今日 ${item.todayposts}",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.primary
            )
        }
    }
    // The spacer is decided by matching fid against the last item. For the fids a, b and c, only a
    // and b get the 10 dp gap.
    if (item.fid != forums.lastOrNull()?.fid) Spacer(Modifier.height(10.dp))
}
