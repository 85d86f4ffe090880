package com.dalrenia.forum

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver lets this value fill slots whose content is laid out in a Row, such as
 * button content; it cannot go where a plain () -> Unit is expected.
 */
internal val lambda1220794106: @Composable (RowScope.() -> Unit) = {
    Text("购买查看")
}

/**
 * No receiver, so this fits plain slots like dialog titles, texts or placeholders.
 */
internal val lambda1295145620: @Composable (() -> Unit) = {
    Text("输入回复内容")
}

internal val lambda358613807: @Composable (RowScope.() -> Unit) = {
    Text("发送回复")
}

internal val lambda42549861: @Composable (() -> Unit) = {
    Text("删除回复？")
}

internal val lambda441961282: @Composable (RowScope.() -> Unit) = {
    Text("取消")
}

/**
 * Each "取消" label is a separate value; editing one leaves the others unchanged.
 */
internal val lambda485582165: @Composable (RowScope.() -> Unit) = {
    Text("取消")
}

internal val lambda821085113: @Composable (() -> Unit) = {
    Text("举报主题")
}

internal val lambda1069888886: @Composable (RowScope.() -> Unit) = {
    Text("去推广，提升用户等级")
}

internal val lambda1103673641: @Composable (RowScope.() -> Unit) = {
    Text("取消")
}

internal val lambda1167815134: @Composable (() -> Unit) = {
    Text("删除主题？")
}

internal val lambda1169139323: @Composable (RowScope.() -> Unit) = {
    Text("编辑")
}

internal val lambda1178972959: @Composable (RowScope.() -> Unit) = {
    Text("返回")
}

internal val lambda1448883971: @Composable (RowScope.() -> Unit) = {
    Text("取消")
}

internal val lambda1590318417: @Composable (() -> Unit) = {
    Text("请勿提交个人隐私信息")
}

internal val lambda1611313406: @Composable (RowScope.() -> Unit) = {
    Text("取消")
}

internal val lambda1890443042: @Composable (() -> Unit) = {
    Text("请说明举报原因")
}

internal val lambda1806807176: @Composable (RowScope.() -> Unit) = {
    Text("举报")
}

/**
 * The colour comes from MaterialTheme at composition time, so this label follows light or dark
 * scheme changes; it must be invoked inside a MaterialTheme.
 */
internal val lambda1795280046: @Composable (RowScope.() -> Unit) = {
    Text("删除", color = MaterialTheme.colorScheme.error)
}

internal val lambda1707564803: @Composable (RowScope.() -> Unit) = {
    Text("回复并引用")
}

internal val lambda2075099650: @Composable (RowScope.() -> Unit) = {
    Text("删除回复", color = MaterialTheme.colorScheme.error)
}

internal val lambda1603869589: @Composable (RowScope.() -> Unit) = {
    Text("登录后查看")
}

internal val lambda1853312652: @Composable (RowScope.() -> Unit) = {
    Text("开通 VIP，不限次数查看")
}

internal val lambda1821666970: @Composable (() -> Unit) = {
    Text("删除后不能恢复。")
}

internal val lambda436188739: @Composable (() -> Unit) = {
    Text("主题及其回复将被删除，无法恢复。")
}
