/*
 * Renders one forum reply inside a column as a header with avatar, name, group and time, then an
 * optional quoted-post card, the reply body and action buttons. The message is split by
 * splitReplyQuote, and when a quote is found only its reply part is cleaned and shown as the body.
 * This composable keeps no state of its own: the reply and delete actions receive the caller's
 * MutableState holders, so the caller owns dialog and deletion state. Click handlers are
 * remembered, so they are rebuilt only when their keys change.
 */
package com.dalrenia.forum

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/**
 * The five MutableState parameters are not read here; they are only handed to the reply and delete
 * actions.
 */
@Composable
internal fun ColumnScope.ReplyItemContent(
    reply: Reply,
    onOpenUser: (String) -> Unit,
    replyTarget: MutableState<Reply?>,
    replyText: MutableState<String>,
    replyMsg: MutableState<String>,
    showReplyDialog: MutableState<Boolean>,
    deleteReplyPid: MutableState<String?>
) {
      Column(
          Modifier.padding(10.dp),
          verticalArrangement = Arrangement.Top,
          horizontalAlignment = Alignment.Start
      ) {
        Row(
                Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
          Row(
              modifier = Modifier.clickable(
                  onClick = remember(onOpenUser, reply) { OpenUserAction(onOpenUser, reply) }
              ),
              horizontalArrangement = Arrangement.Start,
              verticalAlignment = Alignment.CenterVertically
          ) {
            AsyncImage(model = reply.author.avatar,
                    contentDescription = "${reply.author.username}的头像",
                    modifier = Modifier.size(34.dp).clip(CircleShape),
                    contentScale = ContentScale.Crop)
            Spacer(Modifier.width(8.dp))
            Text(text = "${reply.author.username} · ")
            Text(
                text = reply.author.group_name ?: "普通会员",
                color = MaterialTheme.colorScheme.error
            )
          }
          Text(
              formatForumTime(reply.dateline),
              color = MaterialTheme.colorScheme.onSurfaceVariant,
              style = MaterialTheme.typography.bodySmall
          )
        }

        // The raw message is preferred over the plain message; a null result means no quote was
        // found, and the label and card below are skipped.
        val quote = splitReplyQuote(reply.rawMessage ?: reply.message)
        // The "replies to @" line needs a quote author; a quote without an author still gets the
        // card but no such line.
        quote?.author?.let { quoteAuthor ->
            Text(
                text = "${reply.author.username} 回复 @$quoteAuthor",
                modifier = Modifier.padding(top = 8.dp),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium
            )
        }

        if (quote != null) {
            Card(
                    modifier =
                        Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 6.dp),
                colors =
                    CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surfaceVariant
                    )
            ) { QuoteCardContent(quote = quote) }
            Text(
                "回复内容",
                Modifier.padding(top = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium
            )
        }

        Text(
            cleanDiscuzText(quote?.replyText ?: reply.rawMessage ?: reply.message),
            Modifier.padding(top = 2.dp),
            style = MaterialTheme.typography.bodyLarge
        )

        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
          TextButton(
              onClick = remember(reply) { OpenReplyDialog(reply, replyTarget, replyText, replyMsg, showReplyDialog) }
          ) { Text("回复") }

          // 自己的回复或管理员可删除
          val isOwnReply = reply.author.uid.toString() == UserStore.uid.toString()

          // Both uids are compared as strings, so different id types still match; a missing cached
          // profile counts as not admin.
          if (isOwnReply || ProfileCache.get(UserStore.uid)?.isAdmin == true) {
            TextButton(
                onClick = remember(reply) { DeleteReplyAction(reply, deleteReplyPid) }
            ) { Text("删除") }
          }
        }
      }
}
