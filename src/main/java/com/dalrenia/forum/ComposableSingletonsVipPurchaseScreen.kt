package com.dalrenia.forum

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * Each value is a fixed composable lambda that captures no state, so one shared instance is reused
 * on every recomposition. Anything added here must stay free of parameters and outside state.
 */
internal object ComposableSingletonsVipPurchaseScreen {
    /**
     * RowScope lambdas fill row-shaped content slots; LazyItemScope lambdas are items inside a
     * lazy list.
     */
    val `lambda$-400873459`: @Composable RowScope.() -> Unit = {
        Text(text = "返回")
    }
    val `lambda$-633779669`: @Composable LazyItemScope.() -> Unit = {
        LoadingVip()
    }
    val `lambda$-1898009078`: @Composable RowScope.() -> Unit = {
        Text(text = "重新加载")
    }
    val `lambda$-37688344`: @Composable LazyItemScope.() -> Unit = {
        Text(text = "暂无 VIP 订单", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    val `lambda$168306828`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "USDT VIP 订单",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
        )
    }
    val `lambda$487263737`: @Composable RowScope.() -> Unit = {
        Text(text = "充值 C币")
    }
    val `lambda$-1376701302`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "选择会员套餐",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
        )
    }
    val `lambda$-1769700247`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "选择支付方式",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
        )
    }
    val `lambda$-1895102401`: @Composable RowScope.() -> Unit = {
        Text(text = "复制地址")
    }
    val `lambda$1526231528`: @Composable RowScope.() -> Unit = {
        Text(text = "下载二维码")
    }
    /**
     * This lambda and the one further down show the same label but are separate instances, so
     * editing one leaves the other unchanged.
     */
    val `lambda$1293879360`: @Composable () -> Unit = {
        Text(text = "留言内容")
    }
    /**
     * The later lambda with this label is also a separate instance.
     */
    val `lambda$-558331862`: @Composable RowScope.() -> Unit = {
        Text(text = "发送留言")
    }
    val `lambda$1749515692`: @Composable () -> Unit = {
        Text(text = "付款账号")
    }
    val `lambda$1788942101`: @Composable () -> Unit = {
        Text(text = "交易单号")
    }
    val `lambda$-1519372778`: @Composable RowScope.() -> Unit = {
        Text(text = "提交付款凭据")
    }
    val `lambda$-326424986`: @Composable () -> Unit = {
        Text(text = "留言内容")
    }
    val `lambda$-283111856`: @Composable RowScope.() -> Unit = {
        Text(text = "发送留言")
    }
}
