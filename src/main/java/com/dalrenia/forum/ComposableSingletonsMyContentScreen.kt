/*
 * Holds fixed composable lambdas, each drawing one Chinese text label for a button, dialog title
 * or dialog warning. The RowScope lambdas fit button content slots, and the plain ones fit title
 * or text slots. Because they are object-level vals, each lambda is created once and callers get
 * the same instance on every recomposition.
 */
package com.dalrenia.forum

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared composable content lambdas used by MyContentScreen.
 */
object ComposableSingletonsMyContentScreen {

  internal val returnButtonLabel: @Composable RowScope.() -> Unit = {
    Text("返回")
  }

  internal val deleteReplyConfirmTitle: @Composable () -> Unit = {
    Text("删除回复？")
  }

  internal val deleteIrreversibleWarning: @Composable () -> Unit = {
    Text("删除后不能恢复。")
  }

  internal val confirmDeleteButtonLabel: @Composable RowScope.() -> Unit = {
    Text("确认删除")
  }

  internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
    Text("取消")
  }

  internal val deleteTopicConfirmTitle: @Composable () -> Unit = {
    Text("删除主题？")
  }

  /**
   * Shows the same text as cancelButtonLabel but is a separate instance.
   */
  internal val cancelDialogButtonLabel: @Composable RowScope.() -> Unit = {
    Text("取消")
  }

  internal val editButtonLabel: @Composable RowScope.() -> Unit = {
    Text("编辑")
  }

  internal val deleteButtonLabel: @Composable RowScope.() -> Unit = {
    Text("删除")
  }

  /**
   * Reads the error color from the current MaterialTheme, so its color follows the theme.
   */
  internal val deleteReplyButtonLabel: @Composable RowScope.() -> Unit = {
    Text("删除回复", color = MaterialTheme.colorScheme.error)
  }
}
