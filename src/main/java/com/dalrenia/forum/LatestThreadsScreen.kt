/*
 * Loads up to 20 latest threads once when the screen first appears and again on pull-to-refresh,
 * then shows a centred spinner, a message line, or the thread list. The remembered state values
 * are handed to loadLatest, which updates them from a coroutine launched in the screen's scope,
 * and each change recomposes the screen. Back presses and the header arrow both call onBack.
 */
package com.dalrenia.forum

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalrenia.forum.component.PostCard
import kotlinx.coroutines.launch

// 最新发布页：展示最新 20 条主题，支持下拉刷新。
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LatestThreadsScreen(onBack: () -> Unit, onOpenThread: (String) -> Unit) {
    // Starts empty, so the message branch is shown until a load succeeds.
    val posts = remember { mutableStateOf<List<Post>>(emptyList()) }
    // Starts true so the first composition shows only the spinner. Nothing sets it true again, so
    // a refresh keeps the existing list on screen.
    val loading = remember { mutableStateOf(true) }
    val refreshing = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    // The Unit key runs this once per entry into composition. loadLatest returns right after
    // launching its coroutine.
    LaunchedEffect(Unit) {
        loadLatest(scope, refreshing, message, posts, loading)
    }

    BackHandler(onBack = onBack)
    // Only pull-to-refresh passes fromPullRefresh = true, so the initial load shows the centred
    // spinner and not the refresh indicator.
    PullToRefreshBox(
        isRefreshing = refreshing.value,
        onRefresh = { loadLatest(scope, refreshing, message, posts, loading, fromPullRefresh = true) },
        modifier = Modifier.fillMaxSize()
    ) {
        if (loading.value) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .widthIn(max = 600.dp),
                contentPadding = PaddingValues(bottom = 20.dp)
            ) {
                item {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 8.dp, end = 20.dp, top = 8.dp, bottom = 12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        IconButton(onClick = onBack) {
                            Icon(Icons.Filled.ArrowBack, contentDescription = null)
                        }
                        Column(modifier = Modifier.weight(1f)) {
                            Text("最新发布", style = MaterialTheme.typography.titleLarge)
                            Text(
                                "按发布时间排序的 20 条最新主题",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                }
                // A non-blank message comes from a failed load. If posts already hold data from an
                // earlier success, a later failure leaves them in place and its message is not
                // shown.
                if (posts.value.isEmpty()) {
                    item {
                        Text(
                            if (message.value.isBlank()) "暂无最新主题" else message.value,
                            modifier = Modifier.padding(20.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                } else {
                    // tid is the item key, so tids in the list must be unique.
                    items(posts.value, key = { it.tid }) { post ->
                        PostCard(post, onOpenThread)
                    }
                    item {
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(
                            "已显示 ${posts.value.size.coerceAtMost(20)} 条最新主题",
                            modifier = Modifier.fillMaxWidth(),
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }
        }
    }
}

private fun loadLatest(
    scope: kotlinx.coroutines.CoroutineScope,
    refreshing: androidx.compose.runtime.MutableState<Boolean>,
    message: androidx.compose.runtime.MutableState<String>,
    posts: androidx.compose.runtime.MutableState<List<Post>>,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    fromPullRefresh: Boolean = false
) {
    // Each call launches its own coroutine in the composition's scope, so overlapping calls can
    // both run, and whichever finishes last sets the final values.
    scope.launch {
        if (fromPullRefresh) refreshing.value = true
        // Clears any earlier error so a stale message is not shown with new data.
        message.value = ""
        try {
            val response = ApiClient.api.getLatestThreads(page = 1, pageSize = 20)
            // A response counts as success only when code is 0 and data is present. A null
            // displayorder is treated as 0 and kept. take(20) runs after both filters, so if 3 of
            // the 20 fetched threads are dropped, 17 are shown.
            if (response.code == 0 && response.data != null) {
                // 去掉 displayorder 为负的主题和被屏蔽用户的主题
                posts.value = response.data.list
                    .filter { (it.displayorder ?: 0) >= 0 }
                    .filter { it.authorid !in BlockStore.blockedUids }
                    .take(20)
            } else {
                // posts keeps its previous value here. Only the message changes.
                message.value = response.message ?: "最新主题暂时加载失败"
            }
        } catch (_: Exception) {
            // Any exception during the request or parsing ends up here with a fixed text.
            message.value = "最新主题暂时加载失败，请稍后重试"
        } finally {
            // Clearing both flags in finally means the spinner and the refresh indicator stop
            // after success, server error or exception alike.
            loading.value = false
            refreshing.value = false
        }
    }
}
