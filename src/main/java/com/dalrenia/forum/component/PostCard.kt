/*
 * Renders one thread as a clickable card: tag chips and the subject on top, the author with reply
 * and view counts below, and an optional cropped thumbnail on the right. Tags come from post
 * fields and, when showUnreadHint is set, from UnreadStore checked against the current reply
 * count. DisplaySettings.dataSaver suppresses the thumbnail. A tap passes the thread's tid to
 * onClick, and PostTag draws the small accent-tinted chips.
 */
package com.dalrenia.forum.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.dalrenia.forum.DisplaySettings
import com.dalrenia.forum.Post
import com.dalrenia.forum.UnreadStore
import com.dalrenia.forum.appThumbnailUrl
import com.dalrenia.forum.ui.theme.forumAccent

/**
 * 主题卡片：标题、作者、回复与浏览数，首楼有图时带缩略图（省流量模式下不加载图片）。
 * showUnreadHint 时，看过之后又有新回复的主题标出“有新回复”。点击时把 tid 交给 onClick。
 */
@Composable
fun PostCard(post: Post, onClick: (String) -> Unit, showUnreadHint: Boolean = false, maxLines: Int = Int.MAX_VALUE) {
    // Null when the image is missing or blank or data saver is on. In that case neither the spacer
    // nor the image is added, and the text takes the full width.
    val thumbnail = post.image?.takeIf { it.isNotBlank() && !DisplaySettings.dataSaver }
    Card(
        onClick = { onClick(post.tid) },
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 5.dp)
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    // A null displayorder or digest counts as 0, so only positive values add 置顶 or
                    // 精华, and both chips can show together.
                    if ((post.displayorder ?: 0) > 0) PostTag("置顶")
                    if ((post.digest ?: 0) > 0) PostTag("精华")
                    // The unread check runs only when the hint is requested, and it receives the
                    // post's current reply count.
                    if (showUnreadHint && UnreadStore.hasNewReplies(post.tid, post.replies)) PostTag("有新回复")
                    // maxLines defaults to Int.MAX_VALUE, so subjects wrap freely unless a caller
                    // sets a limit.
                    Text(post.subject, style = MaterialTheme.typography.titleMedium, maxLines = maxLines, overflow = TextOverflow.Ellipsis)
                }
                Spacer(Modifier.height(4.dp))
                Text(
                    "${post.author} · 回复 ${post.replies} · 浏览 ${post.views}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            if (thumbnail != null) {
                Spacer(Modifier.width(10.dp))
                AsyncImage(
                    model = appThumbnailUrl(thumbnail, 240),
                    contentDescription = "缩略图",
                    modifier = Modifier.size(72.dp).clip(RoundedCornerShape(8.dp)),
                    contentScale = ContentScale.Crop
                )
            }
        }
    }
}

/**
 * A chip of accent-colored label text on a background of the same accent at 14% alpha.
 */
@Composable
private fun PostTag(text: String) {
    Surface(shape = RoundedCornerShape(4.dp), color = forumAccent.copy(alpha = 0.14f)) {
        Text(text, modifier = Modifier.padding(horizontal = 4.dp), color = forumAccent, style = MaterialTheme.typography.labelSmall)
    }
}
