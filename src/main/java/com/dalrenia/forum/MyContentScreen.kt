/*
 * Lists the current user's threads or replies in two tabs. Page 1 loads in a LaunchedEffect, and
 * further pages load through loadMoreItems. Both lists, totalCount and currentPage are plain
 * remembered states that the loaders and delete helpers receive and update, so they must stay
 * consistent: totalCount is the server total for the tab last loaded. Thread deletion goes through
 * a confirm dialog and removeThread, then reloads from page 1 by bumping reloadKey. Reply deletion
 * goes through removeReply, which is also handed reloadKey.
 */
package com.dalrenia.forum

import androidx.compose.foundation.clickable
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** 我的主题与回复：分页加载，可编辑、删除主题，删除回复。 */
@Composable
fun MyContentScreen(
    onBack: () -> Unit,
    onOpenThread: (String) -> Unit,
    onEditThread: (String) -> Unit
) {
    val labels = ComposableSingletonsMyContentScreen
    val scope = rememberCoroutineScope()
    // An absent uid becomes "", which is still sent as the uid filter.
    val targetUid = UserStore.uid.orEmpty()
    val showReplies = remember { mutableStateOf(false) }
    val threads = remember { mutableStateOf<List<MyThreadItem>>(emptyList()) }
    val replies = remember { mutableStateOf<List<MyReplyItem>>(emptyList()) }
    // Shared by both tabs and overwritten on every first-page load, so it always describes the tab
    // last loaded.
    val totalCount = remember { mutableStateOf(0) }
    // Reset to 1 with every successful first-page load.
    val currentPage = remember { mutableStateOf(1) }
    val loading = remember { mutableStateOf(true) }
    val loadingMore = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val reloadKey = remember { mutableStateOf(0) }
    // Only removeThread receives it; it locks the thread dialog while a delete runs.
    val deleting = remember { mutableStateOf(false) }
    val deleteTarget = remember { mutableStateOf<MyThreadItem?>(null) }
    val deleteReplyTarget = remember { mutableStateOf<MyReplyItem?>(null) }

    // 第一页：切换主题 / 回复或删除之后（reloadKey）重新加载
    LaunchedEffect(showReplies.value, reloadKey.value) {
        // Each tab switch or reloadKey bump restarts this block, cancelling any load still running
        // and starting over at page 1.
        loading.value = true
        error.value = ""
        try {
            if (showReplies.value) {
                val resp = ApiClient.api.getMyReplies(1, uid = targetUid)
                if (resp.code == 0) {
                    replies.value = resp.data?.list ?: emptyList()
                    // Falls back to the loaded list size when the reply has no total. For example,
                    // 7 replies without a total gives 7, which hides the load-more button.
                    totalCount.value = resp.data?.total ?: replies.value.size
                    currentPage.value = 1
                } else {
                    // On an error code, the previous list and count stay as they were and are
                    // shown under the error text.
                    error.value = resp.message ?: "加载失败"
                }
            } else {
                val resp = ApiClient.api.getMyThreads(1, uid = targetUid)
                if (resp.code == 0) {
                    threads.value = resp.data?.list ?: emptyList()
                    totalCount.value = resp.data?.total ?: threads.value.size
                    currentPage.value = 1
                } else {
                    error.value = resp.message ?: "加载失败"
                }
            }
        } catch (e: Exception) {
            // Exceptions show their own message, or the fallback when that message is null.
            error.value = e.message ?: "加载失败"
        } finally {
            loading.value = false
        }
    }

    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Button(onClick = onBack, content = labels.returnButtonLabel)
        Spacer(Modifier.height(12.dp))
        Text("我的主题与回复", style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(8.dp))
        TabRow(selectedTabIndex = if (showReplies.value) 1 else 0) {
            // Switching tabs changes showReplies, which restarts the first-page load for the new
            // tab.
            Tab(selected = !showReplies.value, onClick = { showReplies.value = false }, text = { Text("我的主题") })
            Tab(selected = showReplies.value, onClick = { showReplies.value = true }, text = { Text("我的回复") })
        }
        Spacer(Modifier.height(8.dp))
        if (error.value.isNotEmpty()) {
            Text(error.value, color = MaterialTheme.colorScheme.error)
        }
        // While loading, the spinner replaces the count and the list entirely.
        if (loading.value) {
            Box(Modifier.fillMaxWidth().padding(vertical = 48.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            return@Column
        }
        // Compares the visible list's size with totalCount: with 20 of 45 loaded the load-more
        // button appears, and at 45 of 45 it does not.
        val shown = if (showReplies.value) replies.value.size else threads.value.size
        Text(
            if (showReplies.value) "共 ${totalCount.value} 条回复" else "共 ${totalCount.value} 个主题",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        LazyColumn(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            if (showReplies.value) {
                // Items are keyed by pid here and by tid below, so a list holding the same id
                // twice makes LazyColumn throw.
                items(replies.value, key = { it.pid }) { reply ->
                    Card(Modifier.fillMaxWidth().clickable { onOpenThread(reply.tid) }) {
                        Column(Modifier.padding(12.dp)) {
                            Text("回复《${reply.subject.orEmpty()}》", style = MaterialTheme.typography.titleSmall)
                            Text(reply.message.orEmpty(), maxLines = 3, overflow = TextOverflow.Ellipsis)
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                                Text(formatForumTime(reply.dateline), style = MaterialTheme.typography.labelSmall)
                                // Opens the reply confirm dialog; the card's own click still opens
                                // the thread.
                                TextButton(onClick = { deleteReplyTarget.value = reply }, content = labels.deleteReplyButtonLabel)
                            }
                        }
                    }
                }
            } else {
                items(threads.value, key = { it.tid }) { thread ->
                    Card(Modifier.fillMaxWidth().clickable { onOpenThread(thread.tid) }) {
                        Column(Modifier.padding(12.dp)) {
                            Text(thread.subject.orEmpty(), style = MaterialTheme.typography.titleSmall)
                            Text(
                                "${formatForumTime(thread.dateline)} · 回复 ${thread.replies} · 浏览 ${thread.views}",
                                style = MaterialTheme.typography.labelSmall
                            )
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                                // Only hands the tid to onEditThread; nothing is reloaded here
                                // afterwards.
                                TextButton(onClick = { onEditThread(thread.tid) }, content = labels.editButtonLabel)
                                TextButton(onClick = { deleteTarget.value = thread }, content = labels.deleteButtonLabel)
                            }
                        }
                    }
                }
            }
            if (shown < totalCount.value) {
                item {
                    Button(
                        onClick = {
                            scope.launch {
                                // The tab flag is read at click time. loadMoreItems receives both
                                // lists along with the page, count, loading and error states it
                                // updates.
                                loadMoreItems(
                                    showReplies.value, targetUid, loadingMore, currentPage,
                                    replies, totalCount, error, threads
                                )
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !loadingMore.value
                    ) { Text(if (loadingMore.value) "加载中..." else "加载更多") }
                }
            }
        }
    }

    // The thread dialog ignores outside taps and disables its buttons while deleting is true, so
    // it cannot close mid-request.
    deleteTarget.value?.let { thread ->
        AlertDialog(
            onDismissRequest = { if (!deleting.value) deleteTarget.value = null },
            title = labels.deleteTopicConfirmTitle,
            text = labels.deleteIrreversibleWarning,
            confirmButton = {
                TextButton(
                    onClick = {
                        scope.launch {
                            // removeThread receives deleteTarget. The reload below runs only if
                            // deleteTarget is null afterwards, so a delete that leaves the target
                            // set triggers no reload and keeps the dialog open.
                            removeThread(thread, deleting, threads, deleteTarget, error)
                            // 删除成功后从第一页重新加载，总数与分页随之更新
                            if (deleteTarget.value == null) reloadKey.value++
                        }
                    },
                    enabled = !deleting.value,
                    content = labels.confirmDeleteButtonLabel
                )
            },
            dismissButton = {
                TextButton(onClick = { deleteTarget.value = null }, enabled = !deleting.value, content = labels.cancelDialogButtonLabel)
            }
        )
    }

    // The reply dialog closes before the request starts, so a failure can only surface through the
    // error state passed to removeReply.
    deleteReplyTarget.value?.let { reply ->
        AlertDialog(
            onDismissRequest = { deleteReplyTarget.value = null },
            title = labels.deleteReplyConfirmTitle,
            text = labels.deleteIrreversibleWarning,
            confirmButton = {
                TextButton(
                    onClick = {
                        deleteReplyTarget.value = null
                        scope.launch { removeReply(reply, replies, totalCount, reloadKey, error) }
                    },
                    content = labels.confirmDeleteButtonLabel
                )
            },
            dismissButton = { TextButton(onClick = { deleteReplyTarget.value = null }, content = labels.cancelButtonLabel) }
        )
    }
}
