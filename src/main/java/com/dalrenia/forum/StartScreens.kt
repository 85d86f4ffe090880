/*
 * Two stateless Compose screens for app startup: a release-notes dialog and a full-screen
 * bootstrap status view. The caller owns all state (current BootstrapStage, failure flag, error
 * message, resolved domain) and passes callbacks in, so neither composable remembers anything
 * between recompositions. The bootstrap view switches between a progress layout and a failure
 * layout based only on loadFailed. In the failure layout, whether errorMessage is null picks which
 * texts appear.
 */
package com.dalrenia.forum

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun ReleaseNotesDialog(onDismiss: () -> Unit) {
    // Both the outside-tap/back dismissal and the confirm button call onDismiss, so the caller
    // alone decides when the dialog leaves composition.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text("知道了")
            }
        },
        title = { Text("本次更新") },
        text = {
            Text(
                "本次更新优化了首次启动等待体验：\n" +
                    "1. 首次打开会按网络探测、加载配置、建立连接分阶段展示进度。\n" +
                    "2. 网络检测失败时会进入独立错误页，避免白屏等待。\n" +
                    "3. 站点配置、目录和 API 连接信息会优先从本地缓存快速恢复。"
            )
        }
    )
}

@Composable
fun DomainBootstrapScreen(
    stage: BootstrapStage,
    loadFailed: Boolean,
    errorMessage: String?,
    resolvedDomain: String,
    onRetry: () -> Unit
) {
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The 68dp circular badge with a single letter is drawn in both the loading and
                // failed states.
                Surface(
                    modifier = Modifier.size(68.dp),
                    color = MaterialTheme.colorScheme.primary,
                    shape = CircleShape
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Text(
                            text = "Q",
                            color = MaterialTheme.colorScheme.onPrimary,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.headlineMedium
                        )
                    }
                }
                Spacer(modifier = Modifier.height(24.dp))
                // The spinner and its spacer appear only while loading, and the failure layout
                // drops them.
                if (!loadFailed) {
                    CircularProgressIndicator(strokeWidth = 3.dp)
                    Spacer(modifier = Modifier.height(18.dp))
                }
                // On failure, a non-null errorMessage selects the maintenance heading and a null
                // one selects the generic connection-failure heading; otherwise stage.title is
                // shown. For example, loadFailed=true with errorMessage="x" gives the maintenance
                // heading.
                Text(
                    text = if (loadFailed) if (errorMessage != null) "服务器维护中" else "连接准备失败" else stage.title,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium
                )
                Spacer(modifier = Modifier.height(8.dp))
                // This follows the same choice as the title: a non-null errorMessage is shown
                // verbatim, even when it is empty, and null falls back to a fixed network hint;
                // while loading it shows stage.description.
                Text(
                    text = if (loadFailed) if (errorMessage != null) errorMessage else "无法获取服务器配置，请检查网络后重试" else stage.description,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
                // The domain label and value show in either state, but only when resolvedDomain
                // has a non-whitespace character; "" or "  " hides both.
                if (resolvedDomain.isNotBlank()) {
                    Spacer(modifier = Modifier.height(10.dp))
                    Text(
                        text = "当前服务地址",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium
                    )
                    Text(
                        text = resolvedDomain,
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
                // Retry only invokes onRetry, and this screen never clears loadFailed itself, so
                // the progress layout returns only after the caller resets that flag. While
                // loading, stage.completedSteps takes the button's place.
                if (loadFailed) {
                    Spacer(modifier = Modifier.height(12.dp))
                    Button(onClick = onRetry) {
                        Text("重试")
                    }
                } else {
                    Spacer(modifier = Modifier.height(20.dp))
                    Text(
                        text = stage.completedSteps,
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelLarge
                    )
                }
            }
        }
    }
}
