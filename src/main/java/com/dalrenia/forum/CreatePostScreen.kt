/*
 * Shows the new-thread form for forum fid. Logged-out users see only a login button. For logged-in
 * users a permission check fills canCreatePost and permissionNote, and the publish button stays
 * disabled until canCreatePost is true. Publishing sends the trimmed subject and message; on
 * success it clears PostCache and hands the new tid to onPosted, and otherwise it shows the server
 * message or a fallback in red.
 */
package com.dalrenia.forum

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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

/** 在板块 fid 发布主题：先查发帖权限（用户组与积分），发布成功后打开新主题。 */
@Composable
fun CreatePostScreen(fid: String, onBack: () -> Unit, onLogin: () -> Unit, onPosted: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    // Keyed on fid, so every form field and the permission flag reset when the screen is reused
    // for another forum. The flag starts false until the check says otherwise.
    val canCreatePost = remember(fid) { mutableStateOf(false) }
    val permissionNote = remember(fid) { mutableStateOf("") }
    var subject by remember(fid) { mutableStateOf("") }
    var message by remember(fid) { mutableStateOf("") }
    var posting by remember(fid) { mutableStateOf(false) }
    var result by remember(fid) { mutableStateOf("") }

    // Reruns when fid or the token changes, so logging in from this screen re-checks permission
    // without leaving it.
    LaunchedEffect(fid, UserStore.token) {
        if (UserStore.isLogin()) checkPostPermission(fid, canCreatePost, permissionNote)
    }

    Column(
        Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        TextButton(onClick = onBack) { Text("返回") }
        Text("发布主题", style = MaterialTheme.typography.headlineSmall)
        if (!UserStore.isLogin()) {
            Text("登录后才能发帖")
            Button(onClick = onLogin) { Text("登录") }
            // Stops the column here, so the note, fields and button are not composed while logged
            // out.
            return@Column
        }
        if (permissionNote.value.isNotEmpty()) {
            // The note is drawn in the muted colour when posting is allowed and in the error
            // colour when it is refused.
            Text(
                permissionNote.value,
                color = if (canCreatePost.value) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.error
            )
        }
        OutlinedTextField(
            value = subject,
            onValueChange = { subject = it },
            label = { Text("标题") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = message,
            onValueChange = { message = it },
            label = { Text("内容") },
            minLines = 6,
            modifier = Modifier.fillMaxWidth()
        )
        Button(
            enabled = canCreatePost.value && !posting,
            modifier = Modifier.fillMaxWidth(),
            onClick = {
                posting = true
                result = ""
                scope.launch {
                    try {
                        val r = ApiClient.api.newThread(fid, subject.trim(), message.trim())
                        val tid = r.data?.tid
                        // Success needs both code 0 and a tid. A code-0 reply without data still
                        // counts as a failure and shows r.message or the fallback.
                        if (r.code == 0 && tid != null) {
                            PostCache.clear()
                            onPosted(tid)
                        } else result = r.message ?: "发布失败"
                    } catch (e: Exception) {
                        result = "发布失败，请稍后重试"
                    } finally {
                        // Runs on success, on an error code and on an exception alike, so the
                        // button re-enables whenever the user stays on the screen.
                        posting = false
                    }
                }
            }
        ) { Text(if (posting) "发布中..." else "发布") }
        if (result.isNotEmpty()) Text(result, color = MaterialTheme.colorScheme.error)
    }
}
