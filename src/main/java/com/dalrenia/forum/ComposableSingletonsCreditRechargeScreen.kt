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
   * Each val is built once, so every use shares one lambda instance. The RowScope receiver limits
   * this to row content slots, such as a button's content; it shows "Back".
   */
  internal val `lambda$105697127`: @Composable RowScope.() -> Unit =
      @Composable {
    Text(
      text = "返回",
    )
  }

  internal val `lambda$-744705915`: @Composable LazyItemScope.() -> Unit =
      @Composable {
    RechargeLoading()
  }

  /**
   * Empty state for the order list, muted with onSurfaceVariant so it reads as secondary to real
   * rows.
   */
  internal val `lambda$-1156794174`: @Composable LazyItemScope.() -> Unit =
      @Composable {
    Text(
      text = "暂无充值订单",
      color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
  }

  /**
   * Section headings here and below share bold titleMedium; change them together to keep the
   * list's headings consistent.
   */
  internal val `lambda$-778836122`: @Composable LazyItemScope.() -> Unit =
      @Composable {
    Text(
      text = "USDT 充值订单",
      fontWeight = FontWeight.Bold,
      style = MaterialTheme.typography.titleMedium,
    )
  }

  internal val `lambda$171084549`: @Composable LazyItemScope.() -> Unit =
      @Composable {
    Text(
      text = "选择充值数量",
      fontWeight = FontWeight.Bold,
      style = MaterialTheme.typography.titleMedium,
    )
  }

  /**
   * No receiver, so it fits plain () -> Unit slots such as a text field label.
   */
  internal val `lambda$1989245545`: @Composable () -> Unit = @Composable {
    Text(
      text = "自定义充值数量",
    )
  }

  internal val `lambda$2132994177`: @Composable LazyItemScope.() -> Unit =
      @Composable {
    Text(
      text = "选择支付方式",
      fontWeight = FontWeight.Bold,
      style = MaterialTheme.typography.titleMedium,
    )
  }

  internal val `lambda$-1350002535`: @Composable RowScope.() -> Unit =
      @Composable {
    Text(
      text = "复制地址",
    )
  }

  internal val `lambda$-1124647230`: @Composable RowScope.() -> Unit =
      @Composable {
    Text(
      text = "下载二维码",
    )
  }

  internal val `lambda$-2087543352`: @Composable () -> Unit = @Composable {
    Text(
      text = "留言内容",
    )
  }

  internal val `lambda$-1377035470`: @Composable RowScope.() -> Unit =
      @Composable {
    Text(
      text = "发送留言",
    )
  }

  internal val `lambda$550417703`: @Composable () -> Unit = @Composable {
    Text(
      text = "付款账号",
    )
  }

  internal val `lambda$-742954224`: @Composable () -> Unit = @Composable {
    Text(
      text = "交易单号",
    )
  }

  internal val `lambda$1260925585`: @Composable RowScope.() -> Unit =
      @Composable {
    Text(
      text = "提交充值订单",
    )
  }
}
