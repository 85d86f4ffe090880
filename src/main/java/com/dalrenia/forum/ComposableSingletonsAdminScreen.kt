/*
 * Holds fixed composable lambdas that each draw one Text label and never read state, so they can
 * be passed straight into slots. Fields typed RowScope.() -> Unit fit Row-based content slots such
 * as Material3 button content, and the plain () -> Unit fields fit slots such as a text field
 * label.
 */
package com.dalrenia.forum

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each lambda is built once, when this object is initialized, and the same instance is shared by
 * every caller.
 *
 * Named without the `$...Kt` form: the Compose compiler makes its own ComposableSingletons$AdminScreenKt
 * class for AdminScreen.kt, and two classes cannot share that JVM name.
 */
internal object ComposableSingletonsAdminScreen {
    internal val topicIdFieldLabel: @Composable () -> Unit = @Composable {
        Text("主题编号（例如 #123）")
    }

    internal val ignoreButtonLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("忽略")
    }

    internal val returnButtonLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("返回")
    }

    internal val resolveButtonLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("处理完成")
    }

    /**
     * This field and the one for 查看/回复留言 below are separate instances, so editing one label leaves
     * the other unchanged.
     */
    internal val orderMessagesButtonLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("查看/回复留言")
    }

    /**
     * The 拒绝 label also appears as a second, independent field further down.
     */
    internal val rejectOrderButtonLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("拒绝")
    }

    internal val approveOrderButtonLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("核对到账后开通")
    }

    internal val archiveOrderButtonLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("从列表移除")
    }

    internal val supportOrderMessagesButtonLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("查看/回复留言")
    }

    internal val replyFieldLabel: @Composable () -> Unit = @Composable {
        Text("回复内容")
    }

    internal val sendReplyButtonLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("发送回复")
    }

    internal val rejectAuditButtonLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("拒绝")
    }

    internal val approveAuditButtonLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("通过")
    }

    /**
     * Has no RowScope receiver, like the other label-style fields.
     */
    internal val newSensitiveWordFieldLabel: @Composable () -> Unit = @Composable {
        Text("新增敏感词")
    }

    internal val addSensitiveWordButtonLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("添加敏感词")
    }

    internal val deleteButtonLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("删除")
    }
}
