/*
 * Shows a username and password form and logs in through signIn, which also stores the session and
 * fills the profile and block-list caches. The screen only decides what to display: signIn returns
 * an error text or null. onDone runs only if UserStore reports a login afterwards.
 */
package com.dalrenia.forum

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun LoginScreen(onBack: () -> Unit, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().padding(16.dp)) {
        TextButton(onClick = onBack) { Text("返回") }
        Text("登录", style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(16.dp))
        OutlinedTextField(
            value = username,
            onValueChange = { username = it },
            label = { Text("用户名") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text("密码") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(16.dp))
        Button(
            enabled = !loading,
            modifier = Modifier.fillMaxWidth(),
            onClick = {
                if (username.isBlank() || password.isBlank()) {
                    // The blank check runs before loading is set, so an empty field never sends a
                    // request.
                    message = "请输入用户名和密码"
                    return@Button
                }
                loading = true
                message = ""
                scope.launch {
                    // The username is trimmed, but the password is sent exactly as typed. A null
                    // result from signIn clears the message.
                    message = signIn(username.trim(), password) ?: ""
                    loading = false
                    // Checks UserStore instead of the return value, so navigation follows the
                    // stored session.
                    if (UserStore.isLogin()) onDone()
                }
            }
        ) { Text(if (loading) "登录中..." else "登录") }
        if (message.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Text(message, color = MaterialTheme.colorScheme.error)
        }
    }
}

/** 登录并缓存自己的资料与拉黑名单；失败时返回要显示的文字。 */
suspend fun signIn(username: String, password: String): String? {
    // If the login request throws, the network text is returned at once. An error code or a
    // missing data block returns the server message or "登录失败".
    val response = try {
        ApiClient.api.login(username, password)
    } catch (e: Exception) {
        return "网络错误，请稍后重试"
    }
    val data = response.data
    if (response.code != 0 || data == null) return response.message ?: "登录失败"
    // The session is stored first. The profile and block-list fetches that follow are best effort:
    // their failures are swallowed, and signIn still returns null.
    UserStore.login(data.token, data.uid, data.username)
    // A failed or empty profile reply leaves ProfileCache unchanged.
    runCatching { ApiClient.api.getUserProfile(data.uid) }.getOrNull()?.data?.let { ProfileCache.put(it) }
    runCatching { BlockStore.refresh() }
    return null
}

data class LoginData(val token: String, val uid: String, val username: String)

data class LoginResponse(val code: Int, val message: String? = null, val data: LoginData? = null)
