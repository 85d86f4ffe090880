/*
 * Shows one forum thread and runs every action on it, using Compose state that ThreadDetailScreen
 * holds keyed by tid, so opening another thread starts from fresh state. loadThread is the shared
 * fetch path: it fills the thread, page, like and favorite state. On a 401 or 403 it blanks the
 * thread and records the code, so the screen offers login, VIP or promotion buttons in place of
 * content. The screen shows a spinner, a failure view, the editor or the pull-to-refresh list,
 * depending on that state. Each server action reports through replyMsg and, when content changed,
 * clears the cached thread and reloads.
 */
package com.dalrenia.forum

import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.dalrenia.forum.component.ImageViewer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Labels typed as RowScope lambdas match the content parameter of Button, OutlinedButton and
 * TextButton, so they are passed without wrapping; the plain () -> Unit ones fill dialog title,
 * text, placeholder and supporting-text slots.
 */
internal val buyToViewButtonLabel: @Composable (RowScope.() -> Unit) = {
    Text("购买查看")
}

internal val replyPlaceholder: @Composable (() -> Unit) = {
    Text("输入回复内容")
}

internal val sendReplyButtonLabel: @Composable (RowScope.() -> Unit) = {
    Text("发送回复")
}

internal val deleteReplyDialogTitle: @Composable (() -> Unit) = {
    Text("删除回复？")
}

internal val cancelReplyButtonLabel: @Composable (RowScope.() -> Unit) = {
    Text("取消")
}

internal val cancelReportButtonLabel: @Composable (RowScope.() -> Unit) = {
    Text("取消")
}

internal val reportThreadDialogTitle: @Composable (() -> Unit) = {
    Text("举报主题")
}

internal val promoteButtonLabel: @Composable (RowScope.() -> Unit) = {
    Text("去推广，提升用户等级")
}

internal val cancelDeleteReplyButtonLabel: @Composable (RowScope.() -> Unit) = {
    Text("取消")
}

internal val deleteThreadDialogTitle: @Composable (() -> Unit) = {
    Text("删除主题？")
}

internal val editThreadButtonLabel: @Composable (RowScope.() -> Unit) = {
    Text("编辑")
}

internal val backButtonLabel: @Composable (RowScope.() -> Unit) = {
    Text("返回")
}

internal val cancelDeleteImageButtonLabel: @Composable (RowScope.() -> Unit) = {
    Text("取消")
}

internal val reportPrivacyHint: @Composable (() -> Unit) = {
    Text("请勿提交个人隐私信息")
}

internal val cancelButtonLabel: @Composable (RowScope.() -> Unit) = {
    Text("取消")
}

internal val reportReasonFieldLabel: @Composable (() -> Unit) = {
    Text("请说明举报原因")
}

internal val reportButtonLabel: @Composable (RowScope.() -> Unit) = {
    Text("举报")
}

/**
 * Drawn in the error colour; used for the top-bar thread delete and for the confirm buttons of the
 * thread and image delete dialogs.
 */
internal val deleteButtonLabel: @Composable (RowScope.() -> Unit) = {
    Text("删除", color = MaterialTheme.colorScheme.error)
}

internal val replyWithQuoteButtonLabel: @Composable (RowScope.() -> Unit) = {
    Text("回复并引用")
}

internal val deleteReplyButtonLabel: @Composable (RowScope.() -> Unit) = {
    Text("删除回复", color = MaterialTheme.colorScheme.error)
}

internal val loginToViewButtonLabel: @Composable (RowScope.() -> Unit) = {
    Text("登录后查看")
}

internal val openVipButtonLabel: @Composable (RowScope.() -> Unit) = {
    Text("开通 VIP，不限次数查看")
}

internal val cannotUndoText: @Composable (() -> Unit) = {
    Text("删除后不能恢复。")
}

internal val deleteThreadDialogText: @Composable (() -> Unit) = {
    Text("主题及其回复将被删除，无法恢复。")
}

/**
 * 主题详情：首楼（图片走 ImageViewer）、回复与引用、收藏与点赞、购买查看联系方式；回复、举报、
 * 删除主题或回复、编辑（删除图片）。服务器拒绝浏览时显示登录 / 开通 VIP / 推广的按钮。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ThreadDetailScreen(
    tid: String,
    startInEdit: Boolean,
    onBack: () -> Unit,
    onOpenUser: (String) -> Unit,
    onLogin: () -> Unit,
    onOpenVip: () -> Unit
) {
    // Coroutines launched here are tied to this composition and are cancelled when the screen
    // leaves it.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Seeded from the cache, so a cached thread shows at once while the LaunchedEffect below
    // fetches a fresh copy.
    val data = remember(tid) { mutableStateOf(ContentCache.getThread(tid)) }
    // True only when nothing was cached, so the full-screen spinner appears only on a cold open.
    val loading = remember(tid) { mutableStateOf(data.value == null) }
    // Drives the pull-to-refresh indicator; loadThread resets it in its finally block.
    val refreshing = remember(tid) { mutableStateOf(false) }
    // Single status line for every action; when the thread is null it is shown as the failure text
    // instead.
    val replyMsg = remember(tid) { mutableStateOf("") }
    // Follows the page of the loaded data; loadThread and loadMoreReplies both set it.
    val replyPage = remember(tid) { mutableStateOf(1) }
    val favorite = remember(tid) { mutableStateOf(false) }
    val liked = remember(tid) { mutableStateOf(false) }
    val likeCount = remember(tid) { mutableStateOf(0) }
    // 0 normally, 401 or 403 after the server refused viewing; it picks the buttons in the failure
    // view.
    val viewLimit = remember(tid) { mutableStateOf(0) }
    val loadingMore = remember(tid) { mutableStateOf(false) }
    // Null means the reply goes to the thread itself; otherwise it is the reply being quoted.
    val replyTarget = remember(tid) { mutableStateOf<Reply?>(null) }
    val replyText = remember(tid) { mutableStateOf("") }
    val showReplyDialog = remember(tid) { mutableStateOf(false) }
    // A non-null pid opens the delete-reply dialog for that reply.
    val deleteReplyPid = remember(tid) { mutableStateOf<String?>(null) }
    val showReportDialog = remember(tid) { mutableStateOf(false) }
    val reportReason = remember(tid) { mutableStateOf("") }
    val reporting = remember(tid) { mutableStateOf(false) }
    val showDeleteThread = remember(tid) { mutableStateOf(false) }
    val deletingThread = remember(tid) { mutableStateOf(false) }
    val editing = remember(tid) { mutableStateOf(startInEdit) }
    // Ensures the editor is seeded only once per editing session, so later data updates do not
    // overwrite text being typed.
    val editReady = remember(tid) { mutableStateOf(false) }
    val editMessage = remember(tid) { mutableStateOf("") }
    val originalImages = remember(tid) { mutableStateOf(emptyList<String>()) }
    // A non-null url opens the image delete confirmation.
    val deletingImage = remember(tid) { mutableStateOf<String?>(null) }
    // Shared by the save button and the image delete dialog, so neither can start while the other
    // runs.
    val saving = remember(tid) { mutableStateOf(false) }
    val resultText = remember(tid) { mutableStateOf("") }

    // Passes a null focusPid, so the default page is fetched, and supplies viewLimit, which
    // loadThread otherwise leaves untouched.
    fun load() = loadThread(scope, tid, null, onLogin, refreshing, replyMsg, data, replyPage, favorite, liked, likeCount, loading, viewLimit)

    // Appends the next page of replies to the loaded list and keeps the new page's metadata.
    fun loadMoreReplies() {
        val current = data.value ?: return
        // Blocks a second request while one is running; the button is also disabled through the
        // same flag.
        if (loadingMore.value) return
        loadingMore.value = true
        scope.launch {
            try {
                // 下一页按当前内容自己的 page 算：回复成功后内容换回第一页，replyPage 却不变。
                val r = ApiClient.api.getThread(tid, current.page + 1)
                val next = r.data
                if (r.code == 0 && next != null) {
                    // Drops replies already shown, so LazyColumn keys (pid) stay unique. Example:
                    // shown a,b,c and next page c,d gives a,b,c,d.
                    val shown = current.list.map { it.pid }.toSet()
                    // copy keeps the fetched page's fields, such as page and replies, with the
                    // merged list.
                    data.value = next.copy(list = current.list + next.list.filterNot { it.pid in shown })
                    replyPage.value = next.page
                } else replyMsg.value = r.message ?: "加载更多回复失败"
            } catch (e: Exception) {
                replyMsg.value = "加载更多回复失败，请稍后重试"
            } finally {
                // Cleared in finally, so a failed request still re-enables the button.
                loadingMore.value = false
            }
        }
    }

    // Resetting editReady makes the next edit reseed from fresh data; the reload shows the saved
    // or unchanged thread.
    fun leaveEdit() {
        editing.value = false
        editReady.value = false
        resultText.value = ""
        load()
    }

    // Fetches on open and whenever tid changes, even when the cache already provided content.
    LaunchedEffect(tid) { load() }
    // 编辑从当前正文和图片开始；从“我的主题”直接进入编辑时等主题加载完。
    LaunchedEffect(editing.value, data.value) {
        // Runs again when data arrives, so an edit requested before the thread loaded is seeded
        // once it appears.
        val d = data.value
        if (editing.value && d != null && !editReady.value) {
            editMessage.value = d.message
            originalImages.value = d.images
            editReady.value = true
        }
    }

    val d = data.value
    // True for the author or for an admin according to ProfileCache; false when logged out or when
    // no profile is cached.
    val canManage = d != null && UserStore.isLogin() &&
        (d.author.uid == UserStore.uid || ProfileCache.get(UserStore.uid)?.isAdmin == true)

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack, content = backButtonLabel)
            Spacer(Modifier.weight(1f))
            // Edit and delete are hidden while editing.
            if (canManage && !editing.value) {
                TextButton(onClick = { editing.value = true }, content = editThreadButtonLabel)
                TextButton(onClick = { showDeleteThread.value = true }, content = deleteButtonLabel)
            }
            if (d != null) {
                // Report is offered only once a thread is loaded; logged-out users are sent to
                // login instead.
                TextButton(
                    onClick = { if (UserStore.isLogin()) showReportDialog.value = true else onLogin() },
                    content = reportButtonLabel
                )
            }
        }
        // Shown above content only; with no thread the same text appears inside the failure view.
        if (replyMsg.value.isNotEmpty() && d != null) {
            Text(replyMsg.value, Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.primary)
        }
        when {
            // Branch order matters: the spinner and failure branches catch d == null first, so the
            // later d!! cannot throw.
            d == null && loading.value -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            d == null -> Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(replyMsg.value.ifEmpty { "主题加载失败" })
                // 401 offers login; 403 offers VIP and promotion. Any other failure offers retry,
                // which sets loading so the spinner shows again.
                when (viewLimit.value) {
                    401 -> Button(onClick = onLogin, content = loginToViewButtonLabel)
                    403 -> {
                        Button(onClick = onOpenVip, content = openVipButtonLabel)
                        // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the context is
                        // not an Activity.
                        OutlinedButton(onClick = {
                            // 推广：分享带自己 uid 的邀请链接，邀请注册可提升用户等级。
                            val invite = Intent(Intent.ACTION_SEND).setType("text/plain")
                                .putExtra(Intent.EXTRA_TEXT, "邀请你加入论坛：" + DomainManager.domain + "?ref=" + UserStore.uid)
                            context.startActivity(Intent.createChooser(invite, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        }, content = promoteButtonLabel)
                    }
                    else -> Button(onClick = { loading.value = true; load() }) { Text("重试") }
                }
            }
            editing.value -> Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(d!!.subject, style = MaterialTheme.typography.titleLarge)
                OutlinedTextField(
                    value = editMessage.value,
                    onValueChange = { editMessage.value = it },
                    label = { Text("正文") },
                    minLines = 5,
                    modifier = Modifier.fillMaxWidth()
                )
                // Each original image gets a thumbnail and a button that only opens the
                // confirmation dialog; removal happens there.
                originalImages.value.forEach { url ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        AsyncImage(model = appThumbnailUrl(url, 240), contentDescription = null, modifier = Modifier.size(96.dp))
                        TextButton(onClick = { deletingImage.value = url }) { Text("删除图片") }
                    }
                }
                if (resultText.value.isNotEmpty()) Text(resultText.value, color = MaterialTheme.colorScheme.error)
                Row {
                    // Disabled while saving. Success leaves the editor and carries the server
                    // message to the list view through replyMsg; failure stays in the editor and
                    // shows resultText.
                    Button(enabled = !saving.value, onClick = {
                        saving.value = true
                        resultText.value = ""
                        scope.launch {
                            try {
                                val r = ApiClient.api.editThread(tid, editMessage.value)
                                if (r.code == 0) {
                                    // Drops the cached copy; leaveEdit then reloads, and
                                    // loadThread saves the new one.
                                    ContentCache.clearThread(tid)
                                    replyMsg.value = r.message ?: "已保存"
                                    leaveEdit()
                                } else resultText.value = r.message ?: "保存失败"
                            } catch (e: Exception) {
                                resultText.value = e.message ?: "保存失败"
                            } finally {
                                saving.value = false
                            }
                        }
                    }) { Text("保存") }
                    // Cancel discards the typed text; the next edit reseeds because leaveEdit
                    // resets editReady.
                    TextButton(onClick = { leaveEdit() }, content = cancelButtonLabel)
                }
            }
            else -> PullToRefreshBox(
                isRefreshing = refreshing.value,
                onRefresh = { refreshing.value = true; load() },
                modifier = Modifier.fillMaxSize()
            ) {
                LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
                    // Header item: subject, author line, body, images, contacts, action buttons
                    // and reply count.
                    item {
                        Column(Modifier.padding(4.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text(d!!.subject, style = MaterialTheme.typography.titleLarge)
                            Text(
                                "${d.author.username} · ${formatForumTime(d.dateline)} · ${d.views} 浏览",
                                Modifier.clickable { onOpenUser(d.author.uid) },
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall
                            )
                            Text(cleanDiscuzText(d.message), style = MaterialTheme.typography.bodyLarge)
                            d.images.forEach { ImageViewer(it) }
                            // A contact with a value is shown directly; an empty one gets a buy
                            // button that requires login first.
                            d.contacts.forEach { contact ->
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text("${contact.title ?: "联系方式"}：")
                                    if (!contact.value.isNullOrEmpty()) Text(contact.value)
                                    else Button(
                                        onClick = {
                                            if (!UserStore.isLogin()) onLogin()
                                            else scope.launch {
                                                buyFieldAction(tid, contact, replyMsg, scope, null, onLogin, refreshing, data, replyPage, favorite, liked, likeCount, loading)
                                            }
                                        },
                                        content = buyToViewButtonLabel
                                    )
                                }
                            }
                            Row {
                                TextButton(onClick = {
                                    if (!UserStore.isLogin()) onLogin() else scope.launch {
                                        try {
                                            val r = ApiClient.api.toggleFavorite(tid)
                                            // Uses the favorite flag returned by the server, or
                                            // flips the local one if none came back.
                                            if (r.code == 0) favorite.value = r.data?.favorite ?: !favorite.value
                                            // A missing message clears the status line.
                                            replyMsg.value = r.message ?: ""
                                        } catch (e: Exception) {
                                            replyMsg.value = e.message ?: "收藏失败"
                                        }
                                    }
                                }) { Text(if (favorite.value) "已收藏" else "收藏") }
                                TextButton(onClick = {
                                    if (!UserStore.isLogin()) onLogin() else scope.launch {
                                        try {
                                            val r = ApiClient.api.toggleLike(tid)
                                            if (r.code == 0) {
                                                // Like is tracked locally: the flag flips and the
                                                // count moves by one, e.g. false and 4 becomes true
                                                // and 5.
                                                liked.value = !liked.value
                                                likeCount.value += if (liked.value) 1 else -1
                                            }
                                            replyMsg.value = r.message ?: ""
                                        } catch (e: Exception) {
                                            replyMsg.value = e.message ?: "点赞失败"
                                        }
                                    }
                                }) { Text((if (liked.value) "已赞 " else "赞 ") + likeCount.value) }
                                // Clearing the target makes the dialog title and button refer to
                                // the thread; the draft and status are cleared too.
                                TextButton(onClick = {
                                    if (!UserStore.isLogin()) onLogin()
                                    else {
                                        replyTarget.value = null
                                        replyText.value = ""
                                        replyMsg.value = ""
                                        showReplyDialog.value = true
                                    }
                                }) { Text("回复主题") }
                            }
                            // d.replies is the server total, which can exceed the replies loaded
                            // so far.
                            Text("回复（${d.replies}）", style = MaterialTheme.typography.titleSmall)
                        }
                    }
                    items(d!!.list, key = { it.pid }) { reply ->
                        Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                            // The reply item receives the same dialog state, so quoting or
                            // deleting from a reply opens the dialogs below.
                            ReplyItemContent(reply, onOpenUser, replyTarget, replyText, replyMsg, showReplyDialog, deleteReplyPid)
                        }
                    }
                    // Shown while fewer replies are loaded than the total, e.g. 20 of 45.
                    if (d.list.size < d.replies) item {
                        TextButton(onClick = { loadMoreReplies() }, enabled = !loadingMore.value) { Text("加载更多回复") }
                    }
                    item { Spacer(Modifier.height(24.dp)) }
                }
            }
        }
    }

    // Confirm closes the dialog before sending; the title names the quoted author when a target is
    // set.
    if (showReplyDialog.value) {
        AlertDialog(
            onDismissRequest = { showReplyDialog.value = false },
            title = { Text(replyTarget.value?.let { "回复 @${it.author.username}" } ?: "回复主题") },
            text = {
                OutlinedTextField(
                    value = replyText.value,
                    onValueChange = { replyText.value = it },
                    placeholder = replyPlaceholder,
                    minLines = 3,
                    modifier = Modifier.fillMaxWidth()
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        showReplyDialog.value = false
                        scope.launch { replyToThreadAction(tid, replyTarget, replyText, replyMsg, data) }
                    },
                    content = if (replyTarget.value != null) replyWithQuoteButtonLabel else sendReplyButtonLabel
                )
            },
            dismissButton = { TextButton(onClick = { showReplyDialog.value = false }, content = cancelReplyButtonLabel) }
        )
    }

    // The dialog stays open while reporting; reportThreadAction receives its flag along with the
    // reason and status state.
    if (showReportDialog.value) {
        AlertDialog(
            onDismissRequest = { showReportDialog.value = false },
            title = reportThreadDialogTitle,
            text = {
                OutlinedTextField(
                    value = reportReason.value,
                    onValueChange = { reportReason.value = it },
                    label = reportReasonFieldLabel,
                    supportingText = reportPrivacyHint,
                    modifier = Modifier.fillMaxWidth()
                )
            },
            confirmButton = {
                TextButton(
                    enabled = !reporting.value,
                    onClick = { scope.launch { reportThreadAction(tid, reporting, reportReason, replyMsg, showReportDialog) } },
                    content = reportButtonLabel
                )
            },
            dismissButton = { TextButton(onClick = { showReportDialog.value = false }, content = cancelReportButtonLabel) }
        )
    }

    // The pid is cleared in finally, so the dialog closes on success, failure or exception; only
    // success clears the cache and reloads.
    deleteReplyPid.value?.let { pid ->
        AlertDialog(
            onDismissRequest = { deleteReplyPid.value = null },
            title = deleteReplyDialogTitle,
            text = cannotUndoText,
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        try {
                            val r = ApiClient.api.deleteReply(tid, pid)
                            // The server message is preferred; otherwise the default text depends
                            // on the code.
                            replyMsg.value = r.message ?: if (r.code == 0) "回复已删除" else "删除回复失败"
                            if (r.code == 0) {
                                ContentCache.clearThread(tid)
                                load()
                            }
                        } catch (e: Exception) {
                            replyMsg.value = e.message ?: "删除回复失败"
                        } finally {
                            deleteReplyPid.value = null
                        }
                    }
                }, content = deleteReplyButtonLabel)
            },
            dismissButton = { TextButton(onClick = { deleteReplyPid.value = null }, content = cancelDeleteReplyButtonLabel) }
        )
    }

    // On success the callback clears the thread and post caches and leaves the screen.
    if (showDeleteThread.value) {
        AlertDialog(
            onDismissRequest = { showDeleteThread.value = false },
            title = deleteThreadDialogTitle,
            text = deleteThreadDialogText,
            confirmButton = {
                TextButton(
                    enabled = !deletingThread.value,
                    onClick = {
                        scope.launch {
                            deleteThread(tid, {
                                ContentCache.clearThread(tid)
                                PostCache.clear()
                                onBack()
                            }, deletingThread, replyMsg, showDeleteThread)
                        }
                    },
                    content = deleteButtonLabel
                )
            },
            dismissButton = { TextButton(onClick = { showDeleteThread.value = false }, content = cancelButtonLabel) }
        )
    }

    // Removal goes through deleteThreadImageAction, which receives the image list, editor text and
    // dialog state so it can update them.
    deletingImage.value?.let { url ->
        AlertDialog(
            onDismissRequest = { deletingImage.value = null },
            title = { Text("删除图片？") },
            text = cannotUndoText,
            confirmButton = {
                TextButton(
                    enabled = !saving.value,
                    onClick = {
                        scope.launch {
                            deleteThreadImageAction(tid, url, saving, resultText, originalImages, editMessage, deletingImage)
                        }
                    },
                    content = deleteButtonLabel
                )
            },
            dismissButton = { TextButton(onClick = { deletingImage.value = null }, content = cancelDeleteImageButtonLabel) }
        )
    }
}

/**
 * 向服务器取主题（focusPid 给出时取它所在的那页回复），写入各状态与缓存。服务器拒绝浏览时
 * （401 未登录、403 今日次数已用完）清空内容并把代码记进 viewLimitState；登录已失效时退出并去登录。
 */
fun loadThread(
    scope: CoroutineScope,
    tid: String,
    focusPid: String?,
    onLogin: () -> Unit,
    refreshingState: MutableState<Boolean>,
    replyMsgState: MutableState<String>,
    dataState: MutableState<ThreadData?>,
    replyPageState: MutableState<Int>,
    favoriteState: MutableState<Boolean>,
    likedState: MutableState<Boolean>,
    likeCountState: MutableState<Int>,
    loadingState: MutableState<Boolean>,
    viewLimitState: MutableState<Int>? = null,
) {
    // Runs in the caller's scope and returns at once; state changes land when the request
    // finishes.
    scope.launch {
        try {
            // A null focusPid leaves pid unset, so the server returns its default page.
            val r = ApiClient.api.getThread(tid, pid = focusPid)
            val data = r.data
            if (r.code == 0 && data != null) {
                // Profile and favorite lookups happen only when logged in.
                if (UserStore.isLogin()) {
                    // 回复、购买后资料缓存被清空；管理员的删除按钮读它，先补上。
                    if (ProfileCache.get(UserStore.uid) == null) {
                        // Wrapped in runCatching, so a failed profile or favorite request does not
                        // fail the thread load.
                        runCatching { ApiClient.api.getUserProfile(UserStore.uid.orEmpty()) }.getOrNull()?.data?.let { ProfileCache.put(it) }
                    }
                    runCatching { ApiClient.api.getFavoriteStatus(tid) }.getOrNull()?.data?.let { favoriteState.value = it.favorite }
                }
                // Clearing the refusal code on success removes the login, VIP and promotion view.
                viewLimitState?.value = 0
                replyPageState.value = data.page
                likedState.value = data.liked
                likeCountState.value = data.likeCount
                dataState.value = data
                // The fresh copy is cached, and the reply count is recorded as seen for this
                // thread.
                ContentCache.saveThread(tid, data)
                UnreadStore.markSeen(tid, data.replies)
            } else {
                // A 401 while logged in means the session is no longer accepted, so the user is
                // logged out and sent to login.
                if (r.code == 401 && UserStore.isLogin()) {
                    UserStore.logout()
                    onLogin()
                }
                // Only refusals blank the thread; other failures keep any shown content and just
                // report the message.
                if (r.code == 401 || r.code == 403) {
                    viewLimitState?.value = r.code
                    dataState.value = null
                }
                replyMsgState.value = r.message ?: "主题加载失败"
            }
        } catch (e: Exception) {
            // An exception leaves the current data as it was and only sets the status text.
            replyMsgState.value = "主题加载失败，请稍后重试"
        } finally {
            // Both flags are cleared whatever the outcome, so neither the spinner nor the refresh
            // indicator is left running.
            loadingState.value = false
            refreshingState.value = false
        }
    }
}
