/*
 * Holds fixed, parameterless composable lambdas with hardcoded Chinese text for the credit
 * recharge screen. Each is created once as an object property, so callers pass the same instance
 * on every recomposition. The receiver type decides where each one fits: RowScope lambdas suit
 * Row-based content slots such as button bodies, LazyItemScope lambdas serve as lazy list item
 * content, and receiverless ones fill text field label slots. None holds state beyond the
 * MaterialTheme values read during composition.
 */
package com.dalrenia.forum

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * Shared composable lambdas used by the credit recharge screen.
 */
object ComposableSingletonsCreditRechargeScreen {
  /**
   * The RowScope receiver lets this be passed straight to a button content slot; the text itself
   * ignores the scope.
   */
  internal val returnButtonLabel: @Composable RowScope.() -> Unit =
      @Composable {
    Text(
      text = "返回",
    )
  }

  internal val loadingItem: @Composable LazyItemScope.() -> Unit =
      @Composable {
    RechargeLoading()
  }

  internal val noOrdersItem: @Composable LazyItemScope.() -> Unit =
      @Composable {
    // Colour comes from the theme's onSurfaceVariant, so the empty-list message follows the active
    // colour scheme rather than a fixed value.
    Text(
      text = "暂无充值订单",
      color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
  }

  internal val usdtOrdersHeading: @Composable LazyItemScope.() -> Unit =
      @Composable {
    Text(
      text = "USDT 充值订单",
      fontWeight = FontWeight.Bold,
      style = MaterialTheme.typography.titleMedium,
    )
  }

  internal val chooseAmountHeading: @Composable LazyItemScope.() -> Unit =
      @Composable {
    Text(
      text = "选择充值数量",
      fontWeight = FontWeight.Bold,
      style = MaterialTheme.typography.titleMedium,
    )
  }

  /**
   * Has no receiver, matching the plain composable slot that a text field label takes.
   */
  internal val customAmountFieldLabel: @Composable () -> Unit = @Composable {
    Text(
      text = "自定义充值数量",
    )
  }

  internal val choosePayWayHeading: @Composable LazyItemScope.() -> Unit =
      @Composable {
    Text(
      text = "选择支付方式",
      fontWeight = FontWeight.Bold,
      style = MaterialTheme.typography.titleMedium,
    )
  }

  internal val copyAddressButtonLabel: @Composable RowScope.() -> Unit =
      @Composable {
    Text(
      text = "复制地址",
    )
  }

  internal val downloadQrButtonLabel: @Composable RowScope.() -> Unit =
      @Composable {
    Text(
      text = "下载二维码",
    )
  }

  internal val supportMessageFieldLabel: @Composable () -> Unit = @Composable {
    Text(
      text = "留言内容",
    )
  }

  internal val sendSupportButtonLabel: @Composable RowScope.() -> Unit =
      @Composable {
    Text(
      text = "发送留言",
    )
  }

  internal val payAccountFieldLabel: @Composable () -> Unit = @Composable {
    Text(
      text = "付款账号",
    )
  }

  internal val transactionNoFieldLabel: @Composable () -> Unit = @Composable {
    Text(
      text = "交易单号",
    )
  }

  internal val submitOrderButtonLabel: @Composable RowScope.() -> Unit =
      @Composable {
    Text(
      text = "提交充值订单",
    )
  }
}
