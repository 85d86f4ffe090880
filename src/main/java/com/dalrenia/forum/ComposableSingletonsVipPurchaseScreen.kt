/*
 * Holds fixed pieces of UI for the VIP purchase screen as ready-made composable lambdas: button
 * labels, text-field labels, section headings, and the loading and empty list items. The receiver
 * type of each lambda shows which slot it fits. RowScope lambdas fit button content, LazyItemScope
 * lambdas fit lazy-list items, and receiver-less lambdas fit field label slots. None of them take
 * inputs or hold state.
 */
package com.dalrenia.forum

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * As a Kotlin object, each val is created once and shared, so every caller gets the same lambda
 * instance rather than a new one per composition.
 */
internal object ComposableSingletonsVipPurchaseScreen {
    val returnButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "返回")
    }
    /**
     * The whole item is delegated to LoadingVip; nothing here adds layout around it.
     */
    val loadingItem: @Composable LazyItemScope.() -> Unit = {
        LoadingVip()
    }
    val reloadButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "重新加载")
    }
    /**
     * The color comes from the theme active at composition time, so it follows theme changes.
     */
    val noOrdersItem: @Composable LazyItemScope.() -> Unit = {
        Text(text = "暂无 VIP 订单", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    /**
     * These headings use bold weight on top of the titleMedium style.
     */
    val usdtOrdersHeading: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "USDT VIP 订单",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
        )
    }
    val rechargeButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "充值 C币")
    }
    val choosePlanHeading: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "选择会员套餐",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
        )
    }
    val choosePayWayHeading: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "选择支付方式",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
        )
    }
    val copyAddressButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "复制地址")
    }
    val downloadQrButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "下载二维码")
    }
    /**
     * This lambda has no receiver, unlike the button labels, so it fits a plain composable label
     * slot.
     */
    val supportMessageFieldLabel: @Composable () -> Unit = {
        Text(text = "留言内容")
    }
    val sendSupportButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "发送留言")
    }
    val payAccountFieldLabel: @Composable () -> Unit = {
        Text(text = "付款账号")
    }
    val transactionNoFieldLabel: @Composable () -> Unit = {
        Text(text = "交易单号")
    }
    val submitProofButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "提交付款凭据")
    }
    /**
     * This has the same text as supportMessageFieldLabel but is a separate instance.
     */
    val paidSupportMessageFieldLabel: @Composable () -> Unit = {
        Text(text = "留言内容")
    }
    val paidSendSupportButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "发送留言")
    }
}
