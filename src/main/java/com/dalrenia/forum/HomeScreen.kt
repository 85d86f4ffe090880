/*
 * Renders the forum home feed from a cached snapshot or a network fetch, with pull-to-refresh, ad
 * banners, hot and image sections, and a topic search dialog. HomeScreen keeps all UI state in
 * remembered values and hands setter lambdas to fetchHome, loadHome and search, which run on the
 * composition's coroutine scope and report back only through those lambdas. Posts pass through
 * visibleHome or visiblePosts before they are shown or cached, which drops posts with a negative
 * displayorder or by a blocked author. fetchHome clears the loading and refreshing flags in a
 * finally block, so the spinners end on success, server error or exception alike.
 */
package com.dalrenia.forum

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.dalrenia.forum.component.BannerView
import com.dalrenia.forum.component.NoticeCard
import com.dalrenia.forum.component.PostCard
import com.dalrenia.forum.ui.theme.forumAccent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Shows one ad image full width and opens a thread when the ad link carries a numeric tid; the
 * image starts as a thumbnail URL and falls back to the source image if that load fails.
 */
@Composable
internal fun HomeAdBanner(
    ad: HomeAd,
    onOpenThread: (String) -> Unit
) {
    // 按原图宽高比渲染广告图
    var ratio by remember(ad.image) { mutableStateOf(6f / 1f) }
    // When appThumbnailUrl returns the source URL unchanged, no thumbnail exists and the source is
    // loaded directly, so no fallback is needed.
    val optimized = appThumbnailUrl(ad.image, width = 1080)
    // Keyed on ad.image, so the fallback flag resets when this slot is reused for a different ad.
    var fallback by remember(ad.image) { mutableStateOf(false) }
    // For example, with a distinct thumbnail the first load uses it; if that fails, onError sets
    // fallback and this line switches to ad.image, which is loaded once and never retried.
    val imageUrl = if (fallback || optimized == ad.image) ad.image else optimized
    AsyncImage(
        model = imageUrl,
        contentDescription = "广告",
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 1.dp)
            .aspectRatio(ratio)
            .clickable {
                // The tid must follow a ? or &, so a query like "?a=1&tid=4821" yields "4821"
                // while "xtid=5" does not match; a null link or one without a tid makes the tap do
                // nothing.
                val tid = Regex("""(?:[?&]tid=)(\d+)""").find(ad.link.orEmpty())?.groupValues?.getOrNull(1)
                if (!tid.isNullOrBlank()) onOpenThread(tid)
            },
        onSuccess = { state ->
            val size = state.painter.intrinsicSize
            if (size.width > 0 && size.height > 0) {
                // Replaces the initial 6:1 guess with the image's own ratio, for example 1080x180
                // gives 6.0; non-positive sizes keep the previous ratio.
                ratio = size.width / size.height
            }
        },
        onError = {
            if (!fallback && optimized != ad.image) fallback = true
        },
        contentScale = ContentScale.Fit
    )
}

/**
 * Home tab screen; navigation is delegated to the three callbacks, and every network result comes
 * back through setter lambdas into the state held here.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    onOpenThread: (String) -> Unit,
    onOpenForum: (String) -> Unit,
    onOpenLatest: () -> Unit
) {
    // Read once, so later cache writes made by fetchHome do not change which path the startup
    // effect takes or which version a manual refresh falls back to.
    val initialCachedHome = remember { ContentCache.home }
    // Cached data is filtered again, so authors blocked after it was saved are hidden too.
    var homeData by remember { mutableStateOf(initialCachedHome?.data?.let { visibleHome(it) }) }
    // The full-screen spinner appears only when nothing is cached; with a cache the old data shows
    // at once.
    var loading by remember { mutableStateOf(initialCachedHome == null) }
    var errorText by remember { mutableStateOf("") }
    var searchOpen by remember { mutableStateOf(false) }
    var keyword by remember { mutableStateOf("") }
    var searching by remember { mutableStateOf(false) }
    var searchMessage by remember { mutableStateOf("") }
    var searchResults by remember { mutableStateOf<List<Post>>(emptyList()) }
    var isRefreshing by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // With no cache the home is fetched at once; with a cache, loadHome asks the server's home
    // version first and fetches only when it differs. Neither is manual, so no pull indicator shows
    // and an earlier error is not cleared.
    LaunchedEffect(Unit) {
        if (initialCachedHome == null) fetchHome(scope, initialCachedHome, { isRefreshing = it }, { errorText = it }, { homeData = it }, { loading = it })
        else scope.launch { loadHome(initialCachedHome, { isRefreshing = it }, { loading = it }, { homeData = it }, scope, { errorText = it }) }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        PullToRefreshBox(
            isRefreshing = isRefreshing,
            onRefresh = { fetchHome(scope, initialCachedHome, { isRefreshing = it }, { errorText = it }, { homeData = it }, { loading = it }, manual = true) },
            modifier = Modifier.fillMaxSize()
        ) {
            // Loading takes precedence, so the cached feed never shows under the spinner, and the
            // empty text appears only after loading ends with no data.
            if (loading) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            } else if (homeData != null) {
                // widthIn after fillMaxSize caps the list at 600dp on wide screens.
                LazyColumn(modifier = Modifier.fillMaxSize().widthIn(max = 600.dp), contentPadding = PaddingValues(bottom = 20.dp)) {
                    item {
                        // Opening search clears the old message but keeps the last keyword and
                        // results.
                        HomeToolbar(onSearch = {
                            searchOpen = true
                            searchMessage = ""
                        })
                    }
                    item {
                        val notice = homeData?.announcement
                        // Falls back to a default title and welcome text when the data has no
                        // announcement.
                        NoticeCard(title = notice?.subject ?: "公告", message = notice?.message ?: "欢迎来到 QJWForum，请遵守社区规则，文明交流")
                    }
                    item { BannerView(homeData?.banner.orEmpty(), onOpenThread) }
                    val homeAds = homeData?.ads.orEmpty()
                    // The index is part of the key, so two ads with the same id and image still
                    // get distinct keys, as LazyColumn requires.
                    itemsIndexed(homeAds, key = { adIndex, ad -> "ad_${ad.id.orEmpty()}_${ad.image.orEmpty()}_$adIndex" }) { _, ad ->
                        HomeAdBanner(ad, onOpenThread)
                    }
                    item { HomeSectionHeader("热门主题", "社区正在热议的内容", badge = "HOT") }
                    val topicPosts = homeData?.hot.visiblePosts()
                    // Hot posts are filtered again here, even though visibleHome already filtered
                    // them.
                    itemsIndexed(topicPosts, key = { topicIndex, post -> "hot_${post.tid}_$topicIndex" }) { _, post ->
                        PostCard(post, onOpenThread)
                    }
                    item { HomeSectionHeader("最新动态", "精选有图主题，发现刚刚发布的内容", onViewAll = onOpenLatest) }
                    // Only posts with an image, at most 20, appear in the latest section.
                    val imageFeed = homeData?.new.imagePosts()
                    itemsIndexed(imageFeed, key = { imgIndex, post -> "new_${post.tid}_$imgIndex" }) { _, post ->
                        PostCard(post, onOpenThread)
                    }
                }
            } else {
                Text("暂无内容", modifier = Modifier.align(Alignment.Center))
            }
        }
        // The error stays on screen until a manual refresh clears it; a later successful fetch
        // without manual does not reset it.
        if (errorText.isNotEmpty()) {
            Snackbar(
                modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp)
            ) { Text(errorText) }
        }
    }

    if (searchOpen) {
        AlertDialog(
            onDismissRequest = { searchOpen = false },
            confirmButton = { Button(onClick = { search(scope, keyword, { searchMessage = it }, { searching = it }, { searchResults = it }) }, enabled = !searching) { Text("搜索") } },
            dismissButton = { Button(onClick = { searchOpen = false }) { Text("取消") } },
            title = { Text("搜索主题") },
            text = {
                LazyColumn {
                    item {
                        OutlinedTextField(value = keyword, onValueChange = { keyword = it }, modifier = Modifier.fillMaxWidth(), label = { Text("主题标题关键词") }, singleLine = true)
                        if (searching) { Spacer(Modifier.padding(top = 12.dp)); CircularProgressIndicator() }
                        if (searchMessage.isNotBlank()) { Text(searchMessage, modifier = Modifier.padding(top = 10.dp)) }
                    }
                    items(searchResults, key = { r -> r.tid }) { post ->
                        PostCard(post, { tid ->
                            searchOpen = false
                            onOpenThread(tid)
                        })
                    }
                }
            }
        )
    }
}

/**
 * A null displayorder counts as 0 and stays visible; any negative value hides the post.
 */
private fun List<Post>?.visiblePosts(): List<Post> = orEmpty().filter { (it.displayorder ?: 0) >= 0 && it.authorid !in BlockStore.blockedUids }
/**
 * Filters in order: visibility, then a non-blank image, then the first 20 of what remains.
 */
private fun List<Post>?.imagePosts(): List<Post> = visiblePosts().filter { !it.image.isNullOrBlank() }.take(20)
/**
 * Only hot and new are filtered; banner, ads and the announcement pass through unchanged.
 */
private fun visibleHome(data: HomeData): HomeData = data.copy(hot = data.hot.visiblePosts(), new = data.new.visiblePosts())

/**
 * Fetches the full home index, shows it, and stores it in both caches. The call returns at once
 * and work continues in a coroutine on scope.
 */
internal fun fetchHome(
    scope: CoroutineScope,
    home: CachedHome?,
    setRefreshing: (Boolean) -> Unit,
    setError: (String) -> Unit,
    setHome: (HomeData) -> Unit,
    setLoading: (Boolean) -> Unit,
    version: String? = null,
    manual: Boolean = false
) {
    scope.launch {
        // Only a manual refresh shows the pull indicator and clears the previous error.
        if (manual) {
            setRefreshing(true)
            setError("")
        }
        try {
            val result = ApiClient.api.getHomeIndex()
            // Data counts as loaded only when the code is 0 and data is present; otherwise the
            // server message, or a default, is shown.
            if (result.code == 0 && result.data != null) {
                val visibleData = visibleHome(result.data)
                setHome(visibleData)
                // Only the new posts go to PostCache, already filtered.
                PostCache.save(visibleData.new.orEmpty())
                // The cache version is chosen in order: the explicit version, then the passed
                // cache's version, then "manual"; for example, a manual refresh with no cache
                // saves under "manual".
                ContentCache.saveHome(version ?: home?.version ?: "manual", visibleData)
            } else {
                setError(result.message ?: "加载失败")
            }
        } catch (error: Exception) {
            // Network and parsing failures show the exception message, or a network hint when it
            // has none.
            setError(error.message ?: "首页连接失败，请检查网络或使用 VPN 后重试")
        } finally {
            setLoading(false)
            setRefreshing(false)
        }
    }
}

/**
 * Runs a title search and reports through setters. Results are filtered like the home feed, and
 * the message shows the outcome or the remaining daily quota.
 */
private fun search(
    scope: CoroutineScope,
    keyword: String,
    setMessage: (String) -> Unit,
    setSearching: (Boolean) -> Unit,
    setResults: (List<Post>) -> Unit
) {
    // A blank or whitespace-only keyword is rejected before any request, so no spinner starts.
    if (keyword.trim().isBlank()) {
        setMessage("请输入主题标题关键词")
        return
    }
    scope.launch {
        setSearching(true)
        setMessage("")
        try {
            val result = ApiClient.api.searchThreads(keyword.trim())
            if (result.code == 0) {
                // A null result list becomes empty, so "nothing found" covers both cases.
                val data = result.data.visiblePosts()
                setResults(data)
                // Order matters: an empty result wins over quota text, and unlimited quota wins
                // over a remaining count.
                setMessage(
                    when {
                        data.isEmpty() -> "没有找到相关主题"
                        result.quota?.unlimited == true -> "VIP 用户，今日搜索不限次数"
                        result.quota != null -> "搜索完成，今日还可搜索 ${result.quota.remaining} 次"
                        else -> ""
                    }
                )
            } else {
                setMessage(result.message ?: "搜索失败")
            }
        } catch (error: Exception) {
            // The result list is not cleared on failure, so earlier results stay visible under the
            // error message.
            setMessage(error.message ?: "搜索失败")
        } finally {
            setSearching(false)
        }
    }
}

/**
 * Brand row with title, label and tagline on the left and a search button and a plain circle on
 * the right.
 */
@Composable
private fun HomeToolbar(onSearch: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, top = 14.dp, end = 12.dp, bottom = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("QJW", fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.headlineSmall)
                Spacer(Modifier.width(6.dp))
                Text("v2.1.5", color = Color(0xFF1F2937), style = MaterialTheme.typography.labelSmall)
            }
            Text("FORUM · 发现新鲜事", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onSearch) { Icon(Icons.Filled.Search, contentDescription = "搜索") }
            // An empty primary-colored circle with no content and no click handler.
            Surface(
                modifier = Modifier.size(34.dp),
                shape = CircleShape,
                color = MaterialTheme.colorScheme.primary
            ) { }
        }
    }
}

/**
 * Section title row with an optional badge chip and an optional "全部" link.
 */
@Composable
private fun HomeSectionHeader(
    title: String,
    subtitle: String,
    badge: String? = null,
    onViewAll: (() -> Unit)? = null,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, top = 22.dp, end = 20.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) lets the text column take the free width, pushing the link to the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, style = MaterialTheme.typography.titleLarge)
                if (badge != null) {
                    Spacer(Modifier.width(8.dp))
                    Surface(
                        shape = RoundedCornerShape(6.dp),
                        color = forumAccent.copy(alpha = 0.14f)
                    ) {
                        Text(
                            badge,
                            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                            color = forumAccent,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
            }
            Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        // The link appears only when a callback is given; the hot section passes none.
        if (onViewAll != null) {
            Text(
                "全部 ›",
                modifier = Modifier
                    .clickable(onClick = onViewAll)
                    .padding(start = 12.dp, top = 8.dp, bottom = 8.dp),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium
            )
        }
    }
}
