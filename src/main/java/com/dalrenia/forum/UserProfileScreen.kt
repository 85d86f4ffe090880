/*
 * Shows one user's profile page. The name is seeded from ProfileCache, then one effect per uid
 * loads the profile, the follow status and the first page of threads, in that order. The follow,
 * message and block buttons run through act, which disables them while busy and shows any returned
 * error text. All state is remembered per uid, so opening another user starts fresh.
 */
package com.dalrenia.forum

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalrenia.forum.component.PostCard
import kotlinx.coroutines.launch

/** 用户资料页：用户名、用户组、关注与粉丝数，关注 / 私信 / 拉黑，以及 TA 的主题。 */
@Composable
fun UserProfileScreen(
    uid: String,
    onBack: () -> Unit,
    onOpenThread: (String) -> Unit,
    onOpenChat: (plid: String, uid: String) -> Unit
) {
    // Coroutines launched by act are tied to this composition and are cancelled when the screen
    // leaves it.
    val scope = rememberCoroutineScope()
    // A cached profile shows its name at once; the network answer below replaces it.
    val profile = remember(uid) { mutableStateOf(ProfileCache.get(uid)) }
    val follow = remember(uid) { mutableStateOf(FollowStatusData()) }
    val posts = remember(uid) { mutableStateOf<List<Post>>(emptyList()) }
    val total = remember(uid) { mutableStateOf(0) }
    val loading = remember(uid) { mutableStateOf(true) }
    val busy = remember(uid) { mutableStateOf(false) }
    val message = remember(uid) { mutableStateOf("") }
    val isSelf = uid == UserStore.uid
    // Read from BlockStore on each composition rather than kept in state here.
    val blocked = uid in BlockStore.blockedUids

    // The three requests run one after another. An exception stops the remaining requests and
    // shows its message, while a non-zero profile code only sets the message and loading
    // continues.
    LaunchedEffect(uid) {
        try {
            val resp = ApiClient.api.getUserProfile(uid)
            if (resp.code == 0 && resp.data != null) {
                profile.value = resp.data
                ProfileCache.put(resp.data)
            } else {
                message.value = resp.message ?: "加载资料失败"
            }
            ApiClient.api.getFollowStatus(uid).takeIf { it.code == 0 }?.data?.let { follow.value = it }
            val postsResponse = ApiClient.api.getUserPosts(uid, 1)
            if (postsResponse.code == 0) {
                posts.value = postsResponse.data?.list.orEmpty()
                // Without a total, the count falls back to the list size, so 20 returned items
                // show 20; when data is null, the list stays empty and the count shows 0.
                total.value = postsResponse.data?.total ?: posts.value.size
            }
        } catch (e: Exception) {
            message.value = e.message ?: "网络错误，请稍后重试"
        } finally {
            loading.value = false
        }
    }

    // 关注、拉黑、私信共用：busy 时按钮不可点，失败时显示服务器的提示
    fun act(block: suspend () -> String?) {
        // busy is set before the coroutine starts, so a second tap cannot launch another action.
        busy.value = true
        scope.launch {
            try {
                // Each block returns null on success, which clears any earlier error, or else the
                // text to show.
                message.value = block().orEmpty()
            } catch (e: Exception) {
                message.value = e.message ?: "网络错误，请稍后重试"
            } finally {
                busy.value = false
            }
        }
    }

    LazyColumn(Modifier.fillMaxSize().padding(16.dp)) {
        item {
            Button(onClick = onBack) { Text("返回") }
            Spacer(Modifier.height(12.dp))
            Text(profile.value?.username ?: "用户 $uid", style = MaterialTheme.typography.headlineSmall)
            Text(profile.value?.groupName ?: "普通会员", color = MaterialTheme.colorScheme.error)
            Spacer(Modifier.height(4.dp))
            Text("关注 ${follow.value.following_count} · 粉丝 ${follow.value.followers}")
            Spacer(Modifier.height(8.dp))
            // Logged-out visitors get a hint, and on one's own page no action row is shown.
            if (!UserStore.isLogin()) {
                Text("登录后可关注、私信和拉黑", style = MaterialTheme.typography.bodySmall)
            } else if (!isSelf) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(
                        onClick = {
                            act {
                                // Sends the opposite of the current following flag and, on
                                // success, replaces the whole status with the server's answer,
                                // counts included.
                                val resp = ApiClient.api.followUser(uid, !follow.value.following)
                                if (resp.code == 0) { resp.data?.let { follow.value = it }; null } else resp.message ?: "操作失败"
                            }
                        },
                        enabled = !busy.value
                    ) { Text(if (follow.value.following) "取消关注" else "关注") }
                    OutlinedButton(
                        onClick = {
                            act {
                                val resp = ApiClient.api.openPrivateChat(uid)
                                val plid = resp.data?.plid
                                // onOpenChat runs from inside the coroutine, and only when the
                                // server returns both code 0 and a plid.
                                if (resp.code == 0 && plid != null) { onOpenChat(plid, uid); null } else resp.message ?: "无法发起私信"
                            }
                        },
                        enabled = !busy.value
                    ) { Text("私信") }
                    OutlinedButton(
                        onClick = {
                            act {
                                val resp = ApiClient.api.blockUser(uid, !blocked)
                                if (resp.code == 0) {
                                    // Uses the server's blocked flag, falling back to the
                                    // requested state when data lacks it.
                                    BlockStore.setBlocked(uid, resp.data?.blocked ?: !blocked)
                                    null
                                } else resp.message ?: "操作失败"
                            }
                        },
                        enabled = !busy.value
                    ) { Text(if (blocked) "取消拉黑" else "拉黑") }
                }
            }
            if (message.value.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                Text(message.value, color = MaterialTheme.colorScheme.error)
            }
            Spacer(Modifier.height(16.dp))
            Text("TA 的主题（${total.value}）", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            // Loading is checked first, so the blocked notice and the empty text appear only after
            // the effect ends; while blocked, the blocked notice wins over the empty text.
            when {
                loading.value -> CircularProgressIndicator()
                blocked -> Text("已拉黑该用户，TA 的主题不再显示", style = MaterialTheme.typography.bodySmall)
                posts.value.isEmpty() -> Text("暂无主题", style = MaterialTheme.typography.bodySmall)
            }
        }
        if (!blocked) {
            // Keys must be unique in a LazyColumn, so the list must not repeat a tid; the threads
            // stay hidden while blocked even though they were loaded.
            items(posts.value, key = { it.tid }) { post -> PostCard(post, onOpenThread) }
        }
    }
}
