/*
 * Shows one private conversation, identified by plid, and lets the user reply to it. The screen
 * reloads the message list every eight seconds while it is open, and after each successful send.
 * All screen state is held in remembered values keyed on plid, so opening a different conversation
 * starts from an empty list and a spinner. The other participant's uid is taken from
 * initialOtherUid when given, or else worked out from the loaded messages. Both the load and send
 * paths pass server and exception text through friendlyPrivateMessageError before showing it.
 */
package com.dalrenia.forum

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun PrivateChatScreen(
    plid: String,
    initialOtherUid: String? = null,
    onBack: () -> Unit,
    onOpenUser: (String) -> Unit
) {
    val scope = rememberCoroutineScope()
    val scroll = rememberScrollState()
    // Keying remember on plid throws away the old list, the errors and the draft when plid
    // changes, so messages from one chat never show in another.
    val messages = remember(plid) { mutableStateOf<List<PrivateChatItem>>(emptyList()) }
    val loading = remember(plid) { mutableStateOf(true) }
    val error = remember(plid) { mutableStateOf("") }
    val sendError = remember(plid) { mutableStateOf("") }
    val sending = remember(plid) { mutableStateOf(false) }
    val input = remember(plid) { mutableStateOf("") }
    // UserStore.uid is turned into a string so it can be compared directly with
    // PrivateChatItem.uid, both for bubble side and for finding the other user.
    val myUid = UserStore.uid.toString()

    // On failure the current list is kept and only error is set, so a failed poll does not wipe
    // messages that are already on screen.
    suspend fun loadMessages() {
        try {
            val resp = ApiClient.api.getPrivateMessageDetail(plid)
            if (resp.code == 0) {
                messages.value = resp.data?.list ?: emptyList()
                error.value = ""
            } else {
                error.value = friendlyPrivateMessageError(resp.message)
            }
        } catch (e: Exception) {
            error.value = friendlyPrivateMessageError(e.message)
        } finally {
            // Nothing sets loading back to true, so the spinner only covers the first attempt,
            // whether that attempt succeeds or fails.
            loading.value = false
        }
    }

    // Poll the conversation while the screen is open
    LaunchedEffect(plid) {
        // The loop stops only when this effect is cancelled, which happens when plid changes or
        // the screen leaves composition.
        while (true) {
            loadMessages()
            delay(8000)
        }
    }

    // Keyed on the last message's pmid, so a poll that returns the same newest message does not
    // scroll again; a new last message scrolls to the bottom.
    LaunchedEffect(messages.value.lastOrNull()?.pmid) {
        if (messages.value.isNotEmpty()) {
            scroll.animateScrollTo(scroll.maxValue)
        }
    }

    // Example: myUid "5" and message uids ["5", "9", "5"] give "9". If every loaded message is
    // mine and no initial uid was passed, this is null and sending stays disabled.
    val otherUid = initialOtherUid ?: messages.value.firstOrNull { it.uid != myUid }?.uid

    Column(
        modifier = Modifier
            .fillMaxSize()
            .widthIn(max = 600.dp)
            .verticalScroll(scroll)
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Button(onClick = onBack, modifier = Modifier.padding(bottom = 4.dp), content = ComposableSingletonsPrivateChatScreen.returnButtonLabel)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("私信聊天", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            if (otherUid != null) {
                Button(onClick = { onOpenUser(otherUid) }, content = ComposableSingletonsPrivateChatScreen.viewProfileButtonLabel)
            }
        }
        Text(
            "聊天页面打开时自动更新",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        Spacer(modifier = Modifier.height(12.dp))

        // There are three display cases: a spinner before the first load ends, the error alone
        // when nothing has loaded, and otherwise the list, which may be empty.
        if (loading.value) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 48.dp),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator()
            }
        } else if (error.value.isNotEmpty() && messages.value.isEmpty()) {
            Text(error.value)
        } else {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                messages.value.forEach { item ->
                    ChatBubble(item = item, isMine = item.uid == myUid)
                }
            }
        }

        // When some messages are loaded, a later load error shows as small text below them instead
        // of replacing the list.
        if (error.value.isNotEmpty() && messages.value.isNotEmpty()) {
            Spacer(modifier = Modifier.height(8.dp))
            Text(error.value, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        if (sendError.value.isNotEmpty()) {
            Spacer(modifier = Modifier.height(8.dp))
            Text(sendError.value, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(modifier = Modifier.height(12.dp))
        OutlinedTextField(
            value = input.value,
            onValueChange = { input.value = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = !sending.value && otherUid != null,
            label = ComposableSingletonsPrivateChatScreen.inputMessagePlaceholder
        )
        Spacer(modifier = Modifier.height(8.dp))
        // The draft is cleared before the request starts. It is put back only on failure, so a
        // failed send never loses what was typed.
        Button(
            onClick = {
                val target = otherUid ?: return@Button
                val message = input.value.trim()
                input.value = ""
                sending.value = true
                scope.launch {
                    try {
                        // The raw send result goes through parsePrivateMessageResponse, and only
                        // its code and message are used here.
                        val resp = parsePrivateMessageResponse(ApiClient.api.sendPrivateMessage(target, message))
                        if (resp.code != 0) {
                            sendError.value = "发送失败，消息内容已保留，点击发送可重试：${friendlyPrivateMessageError(resp.message)}"
                            // Putting the trimmed text back into input, together with the error,
                            // lets the user retry just by pressing send again.
                            input.value = message
                        } else {
                            sendError.value = ""
                            // Reloading at once makes the sent message appear without waiting up
                            // to eight seconds for the next poll.
                            loadMessages()
                        }
                    } catch (e: Exception) {
                        sendError.value = "发送失败，消息内容已保留，点击发送可重试：${friendlyPrivateMessageError(e.message)}"
                        input.value = message
                    } finally {
                        sending.value = false
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = input.value.isNotBlank() && otherUid != null && !sending.value
        ) {
            Text(if (sending.value) "发送中..." else "发送")
        }
        // This hint appears only when messages are loaded but none of them comes from another
        // user, which is the case where otherUid stays null.
        if (otherUid == null && messages.value.isNotEmpty()) {
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                "暂时无法识别聊天对象，不能发送新消息。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/**
 * Draws one message. Own messages sit at the end with a fixed colour, and others sit at the start
 * with surfaceVariant. A missing username or message text falls back to a placeholder name or an
 * empty string.
 */
@Composable
private fun ChatBubble(item: PrivateChatItem, isMine: Boolean) {
    val bubbleColor = if (isMine) {
        Color(0xFFDCD1FF)
    } else {
        MaterialTheme.colorScheme.surfaceVariant
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (isMine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Column(
            modifier = Modifier
                .background(bubbleColor, RoundedCornerShape(16.dp))
                .padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = if (isMine) "我" else (item.username ?: "对方"),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(text = item.message ?: "")
            // dateline is in seconds and Date expects milliseconds, so 60 becomes 60000. A null or
            // non-positive value hides the timestamp line.
            val date = item.dateline?.takeIf { it > 0L }?.let {
                SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(it * 1000))
            }
            if (date != null) {
                Spacer(modifier = Modifier.height(4.dp))
                Text(text = date, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

/**
 * Turns raw error text into a message the user can read. Null or blank input means a network
 * failure. The checks then run on the lowercased text in order, and the first match wins, so "HTTP
 * 401 Unauthorized" gives the login-expired message. HTML pages and database errors give the busy
 * message, and malformed JSON gives the generic server message.
 */
internal fun friendlyPrivateMessageError(raw: String?): String {
    val text = (raw ?: "").trim()
    if (text.isBlank()) return "网络异常，请稍后重试"
    val lower = text.lowercase(Locale.getDefault())
    return when {
        "access denied" in lower || "401" in lower -> "登录状态已失效，请重新登录后再试"
        "database error" in lower || "<!doctype" in lower || "<html" in lower -> "服务器暂时繁忙，请稍后重试"
        "malformedjson" in lower || "malformed json" in lower -> "服务器返回异常，请稍后重试"
        // Long unmatched text is hidden behind the generic message: 81 characters with no keyword
        // is replaced, while 80 or fewer is shown as it is.
        text.length > 80 -> "服务器返回异常，请稍后重试"
        else -> text
    }
}
