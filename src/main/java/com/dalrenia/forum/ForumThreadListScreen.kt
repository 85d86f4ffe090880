/*
 * Shows one board's thread list as a Compose screen with pull-to-refresh, sort buttons, paging and
 * a rightward swipe that goes back. The composable keeps its list, page, sort, loading and message
 * values in MutableState objects remembered per fid. It hands those objects to top-level
 * functions, which launch coroutines on the screen's scope and write results back so the screen
 * recomposes. Both functions shown here pass server data through visibleThreads before storing it.
 * fetchThreads always replaces the list with page 1, while loadMoreThreads appends the next page's
 * threads whose tid is not yet present.
 */
package com.dalrenia.forum

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.dalrenia.forum.component.PostCard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Entry composable for one board; every remembered state is keyed by fid, so moving to another
 * board resets it all.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ForumThreadListScreen(fid: String, onOpenThread: (String) -> Unit, onCreatePost: (String) -> Unit, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    // Read once per fid; a null result makes the screen start in the loading state.
    val cached = remember(fid) { ContentCache.getForum(fid) }
    // The states are handed to fetchThreads, loadMoreThreads and refreshThreadsIfChanged, which
    // write them; the screen reads them through the delegates.
    val forumDataState = remember(fid) { mutableStateOf(cached?.data?.let { visibleThreads(it) }) }
    val forumData by forumDataState
    val loadingState = remember(fid) { mutableStateOf(cached == null) }
    var loading by loadingState
    val msgState = remember(fid) { mutableStateOf("") }
    val msg by msgState
    // Only a first guess from login state; the permission request below overwrites it.
    var canPost by remember(fid) { mutableStateOf(UserStore.isLogin()) }
    var postPermissionMessage by remember(fid) { mutableStateOf("") }
    val refreshingState = remember(fid) { mutableStateOf(false) }
    val refreshing by refreshingState
    val loadingMoreState = remember(fid) { mutableStateOf(false) }
    val loadingMore by loadingMoreState
    // Starts at the cached page or 1; loadMoreThreads asks for this value plus one.
    val currentPage = remember(fid) { mutableStateOf(cached?.data?.page ?: 1) }
    // Sort restarts at "latest" for each board, matching the only sort that fetchThreads and
    // loadMoreThreads write to the cache.
    val sortState = remember(fid) { mutableStateOf("latest") }
    var sort by sortState
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val edgeDragModifier = rememberEdgeSwipeBackModifier(onBack)

    LaunchedEffect(fid) {
        // Runs in its own coroutine, so the effect body returns at once. A failed request becomes
        // null through runCatching, so a logged-in user then gets canPost false. When allowed is
        // false and the message is blank, the fallback text is used.
        scope.launch {
            val permissionResult = runCatching { ApiClient.api.getPostPermission(fid) }.getOrNull()
            if (!UserStore.isLogin()) {
                canPost = false
                postPermissionMessage = "登录后查看是否可发帖"
            } else {
                canPost = permissionResult?.data?.allowed == true
                postPermissionMessage = permissionResult?.data?.message?.takeIf { it.isNotBlank() }
                    ?: if (permissionResult?.data?.allowed == true) "" else "当前不能发帖"
            }
        }
    }

    // A cached list is shown at once and refetched only when the board's version changed.
    LaunchedEffect(fid) {
        refreshThreadsIfChanged(fid, cached, scope, sortState, refreshingState, msgState, forumDataState, currentPage, loadingState)
    }

    // Keyed on list size and total, so the collector restarts whenever a page is appended or
    // replaced.
    LaunchedEffect(
        listState,
        forumData?.list?.size,
        forumData?.total
    ) {
        // Emits the index of the last visible row, or -1 before anything is laid out.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1 }
            .collect(ForumThreadListLoadMoreCollector(forumDataState, scope, loadingMoreState, fid, currentPage, sortState, msgState))
    }

    // Passes a null version, so fetchThreads saves under the cached version or "manual".
    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = { fetchThreads(scope, sortState, fid, cached, refreshingState, msgState, forumDataState, currentPage, loadingState, null, manual = true) },
        modifier = Modifier.fillMaxSize()
    ) {
        Column(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Button(onClick = onBack) { Text("返回论坛") }
                Button(onClick = { onCreatePost(fid) }, enabled = canPost) { Text(if (canPost) "＋发布主题" else "当前不能发帖") }
            }
            if (postPermissionMessage.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(postPermissionMessage, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.height(12.dp))
            // The spinner replaces the whole list while loading is true, including after a sort
            // change.
            if (loading) Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
    else if (forumData?.list.isNullOrEmpty()) Text(if (msg.isNotEmpty()) msg else "暂无帖子") else {
        // The branch above already handled a null or empty list.
        val fd = forumData!!
        Text(fd.name ?: "板块", modifier = Modifier.padding(horizontal = 4.dp), style = androidx.compose.material3.MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Tapping the current sort does nothing. A new sort sets loading, which hides the list
            // until fetchThreads clears it in its finally block. sortState is written before the
            // call, so requestedSort takes the new value.
            listOf("latest" to "最新", "hot" to "热门", "digest" to "精华").forEach { (value, label) ->
                OutlinedButton(onClick = { if (sort != value) { sort = value; loading = true; fetchThreads(scope, sortState, fid, cached, refreshingState, msgState, forumDataState, currentPage, loadingState, null) } }) { Text(if (sort == value) "✓ $label" else label) }
            }
        }
        Spacer(Modifier.height(8.dp))
        LazyColumn(Modifier.fillMaxSize().widthIn(max = 600.dp).then(edgeDragModifier), state = listState, contentPadding = PaddingValues(bottom = 20.dp)) {
            // Blocked authors are filtered only at render time, so fd.list.size and the count in
            // the button still include their threads.
            val visibleList = fd.list.filterNot { it.authorid in BlockStore.blockedUids }
            items(visibleList, key = { it.tid }) {
                ThreadListItem(it) { onOpenThread(it.tid) }
            }

            if (fd.list.size < fd.total) {
                item(key = "load_more_threads") {
                    Button(
                        onClick = { loadMoreThreads(scope, forumDataState, loadingMoreState, fid, currentPage, sortState, msgState) },
                        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
                        enabled = !loadingMore
                    ) {
                        Text(if (loadingMore) "加载中…" else "加载更多主题（已显示 ${fd.list.size}/${fd.total}）")
                    }
                }
            }
        }
    }
}
}
}


// Drops threads with a negative display order; pinned threads first, then by latest activity.
private fun visibleThreads(data: ForumThreadData): ForumThreadData {
    // Example: pinned (order 1, lastpost 100), normal (order 0, lastpost 300) and hidden (order
    // -1) give pinned first, then normal, with hidden dropped. A missing lastpost falls back to
    // dateline, then 0.
    val visibleList = data.list
        .filter { (it.displayorder ?: 0) >= 0 }
        .sortedWith(
            compareByDescending<Post> { (it.displayorder ?: 0) > 0 }
                .thenByDescending { it.lastpost ?: it.dateline ?: 0L }
        )
    return data.copy(list = visibleList)
}

@Composable
private fun rememberEdgeSwipeBackModifier(onBack: () -> Unit): Modifier {
    val density = LocalDensity.current
    // Lets the pointerInput block, keyed only on the threshold, call the newest onBack without
    // restarting gesture detection.
    val currentOnBack by rememberUpdatedState(onBack)
    // At density 2.5, 72dp is 180px.
    val thresholdPx = with(density) { 72.dp.toPx() }
    return Modifier.pointerInput(thresholdPx) {
        var accumulatedDrag = 0f
        detectHorizontalDragGestures(
            onDragStart = { accumulatedDrag = 0f },
            onDragEnd = {
                if (accumulatedDrag >= thresholdPx) currentOnBack()
                accumulatedDrag = 0f
            },
            onDragCancel = { accumulatedDrag = 0f },
            onHorizontalDrag = { _, dragAmount ->
                if (dragAmount > 0f) accumulatedDrag += dragAmount
            }
        )
    }
}

/**
 * Loads page 1 with requestedSort and replaces the whole list and currentPage. It sets no loading
 * flag of its own; callers set loading beforehand when they want the spinner.
 */
fun fetchThreads(
    scope: CoroutineScope,
    sort: MutableState<String>,
    fid: String,
    cached: CachedForum?,
    refreshing: MutableState<Boolean>,
    msg: MutableState<String>,
    forumData: MutableState<ForumThreadData?>,
    currentPage: MutableState<Int>,
    loading: MutableState<Boolean>,
    version: String?,
    manual: Boolean = false,
    requestedSort: String = sort.value
) {
    scope.launch {
        // Only a manual pull shows the refresh indicator and clears the old message.
        if (manual) { refreshing.value = true; msg.value = "" }
        try {
            val r = ApiClient.api.getForumThreads(fid, 1, sort = requestedSort)
            if (r.code == 0 && r.data != null) {
                val data = visibleThreads(r.data)
                forumData.value = data
                currentPage.value = data.page
                // Only the "latest" order is cached, and that is the order a newly opened screen
                // starts with.
                if (requestedSort == "latest") {
                    // Version precedence: the passed version, then the cached entry's version,
                    // then "manual".
                    ContentCache.saveForum(fid, version ?: cached?.version ?: "manual", data)
                }
            } else msg.value = r.message ?: "加载失败"
        } catch (e: Exception) {
            msg.value = "帖子列表暂时加载失败，请稍后重试"
        } finally {
            // Both flags are cleared on success, error and exception alike.
            loading.value = false
            refreshing.value = false
        }
    }
}

fun loadMoreThreads(
    scope: CoroutineScope,
    forumData: MutableState<ForumThreadData?>,
    loadingMore: MutableState<Boolean>,
    fid: String,
    currentPage: MutableState<Int>,
    sort: MutableState<String>,
    msg: MutableState<String>
) {
    // Exits without a request when there is no data yet, a load is already running, or every
    // thread is loaded. loadingMore is set only inside the coroutine.
    val current = forumData.value ?: return
    if (loadingMore.value || current.list.size >= current.total) return
    scope.launch {
        loadingMore.value = true
        try {
            val nextPage = currentPage.value + 1
            val r = ApiClient.api.getForumThreads(fid, nextPage, sort = sort.value)
            if (r.code == 0 && r.data != null) {
                val incoming = visibleThreads(r.data)
                // Example: current tids 1–20 and incoming 19–40 append only 21–40.
                val existingTids = current.list.map { it.tid }.toSet()
                val merged = current.list + incoming.list.filterNot { it.tid in existingTids }
                // Name, total and page come from the new page's response, while the list is the
                // merged one.
                forumData.value = incoming.copy(list = merged)
                currentPage.value = incoming.page
                // The cache version records which page was last merged, e.g. "page_3".
                if (sort.value == "latest") ContentCache.saveForum(fid, "page_${nextPage}", forumData.value!!)
            } else {
                msg.value = r.message ?: "加载更多主题失败"
            }
        } catch (e: Exception) {
            msg.value = "加载更多主题失败，请稍后重试"
        } finally {
            loadingMore.value = false
        }
    }
}

/** 板块主题列表的一行：与首页相同的主题卡片。 */
@Composable
fun ThreadListItem(post: Post, onClick: () -> Unit) {
    // Wraps onClick in a new lambda for PostCard.
    PostCard(post, { onClick() })
}
