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
    internal val `lambda$1030706546`: @Composable () -> Unit = @Composable {
        Text("主题编号（例如 #123）")
    }

    internal val `lambda$1511079618`: @Composable RowScope.() -> Unit = @Composable {
        Text("忽略")
    }

    internal val `lambda$-113586980`: @Composable RowScope.() -> Unit = @Composable {
        Text("返回")
    }

    internal val `lambda$688761988`: @Composable RowScope.() -> Unit = @Composable {
        Text("处理完成")
    }

    /**
     * This field and the one for 查看/回复留言 below are separate instances, so editing one label leaves
     * the other unchanged.
     */
    internal val `lambda$703218660`: @Composable RowScope.() -> Unit = @Composable {
        Text("查看/回复留言")
    }

    /**
     * The 拒绝 label also appears as a second, independent field further down.
     */
    internal val `lambda$-1435402770`: @Composable RowScope.() -> Unit = @Composable {
        Text("拒绝")
    }

    internal val `lambda$-807438672`: @Composable RowScope.() -> Unit = @Composable {
        Text("核对到账后开通")
    }

    internal val `lambda$-862133399`: @Composable RowScope.() -> Unit = @Composable {
        Text("从列表移除")
    }

    internal val `lambda$1825497859`: @Composable RowScope.() -> Unit = @Composable {
        Text("查看/回复留言")
    }

    internal val `lambda$-1599301494`: @Composable () -> Unit = @Composable {
        Text("回复内容")
    }

    internal val `lambda$1199980020`: @Composable RowScope.() -> Unit = @Composable {
        Text("发送回复")
    }

    internal val `lambda$2080903603`: @Composable RowScope.() -> Unit = @Composable {
        Text("拒绝")
    }

    internal val `lambda$-170660559`: @Composable RowScope.() -> Unit = @Composable {
        Text("通过")
    }

    /**
     * Has no RowScope receiver, like the other label-style fields.
     */
    internal val `lambda$-2002756517`: @Composable () -> Unit = @Composable {
        Text("新增敏感词")
    }

    internal val `lambda$2137760069`: @Composable RowScope.() -> Unit = @Composable {
        Text("添加敏感词")
    }

    internal val `lambda$-136199387`: @Composable RowScope.() -> Unit = @Composable {
        Text("删除")
    }
}
