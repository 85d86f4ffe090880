/*
 * Holds three fixed composable text lambdas for the private chat screen, each created once with
 * the object.
 */
package com.dalrenia.forum

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared composable content lambdas used by PrivateChatScreen.
 */
object ComposableSingletonsPrivateChatScreen {

  internal val returnButtonLabel: @Composable RowScope.() -> Unit = {
    Text("返回")
  }

  internal val viewProfileButtonLabel: @Composable RowScope.() -> Unit = {
    Text("查看资料")
  }

  /**
   * Has no RowScope receiver, so it fits a plain slot such as a text field placeholder.
   */
  internal val inputMessagePlaceholder: @Composable () -> Unit = {
    Text("输入消息")
  }
}
