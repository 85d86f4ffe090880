package com.dalrenia.forum

import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasScrollAction
import com.dalrenia.forum.ui.theme.QJWForumTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThreadTest {
    @get:Rule(order = 0) val app = ForumApp()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private fun tidOf(subject: String) = app.state.threads.first { it.subject == subject }.tid

    private fun launch() = app.launchIntoApp(compose).also {
        compose.waitUntil(10_000) { compose.onAllNodesWithText("正在连接服务器").fetchSemanticsNodes().isEmpty() }
    }

    private fun scrollTo(text: String) = compose.onNode(hasScrollAction()).performScrollToNode(hasText(text, substring = true))

    private fun button(text: String) = compose.onNode(hasText(text) and hasClickAction())

    // TEMPORARY: until the lists that open threads land, the screen is set directly.
    private var loginAsked = 0
    private fun openThread(subject: String) {
        val scenario = launch()
        val tid = tidOf(subject).toString()
        scenario.onActivity { it.setContent { QJWForumTheme(false) { ThreadDetailScreen(tid, false, {}, {}, { loginAsked++ }, {}) } } }
        compose.waitForText(subject)
    }

    @Test
    fun signInAndOut() {
        launch()
        compose.onNodeWithText("我的").performClick()
        button("登录").performClick()
        compose.onNode(hasSetTextAction() and hasText("用户名")).performTextInput("alice")
        compose.onNode(hasSetTextAction() and hasText("密码")).performTextInput("wrong")
        button("登录").performClick()
        compose.waitForText("用户名或密码错误")
        compose.onNode(hasSetTextAction() and hasText("密码")).performTextClearance()
        compose.onNode(hasSetTextAction() and hasText("密码")).performTextInput("alice123")
        button("登录").performClick()
        compose.waitForText("退出登录")
        compose.onNodeWithText("alice").assertExists()
        assertEquals("2", UserStore.uid)
        button("退出登录").performScrollTo().performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("登录") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        assertFalse(UserStore.isLogin())
    }

    @Test
    fun threadShowsRepliesAndRepliesWithQuote() {
        app.signIn("alice", "alice123")
        openThread("新人报到，大家好")
        compose.waitForText("欢迎欢迎")
        compose.onNodeWithText("欢迎新人，先看版规。").assertExists()
        // Reply to bob's reply: the new reply shows who it answers and the quote card.
        compose.onAllNodesWithText("回复").fetchSemanticsNodes()
        compose.onAllNodes(hasText("回复") and hasClickAction())[0].performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("谢谢大家")
        button("回复并引用").performClick()
        compose.waitForText("回复（3）")
        scrollTo("alice 回复 @bob")
        compose.onNodeWithText("引用 @bob").assertExists()
        compose.onNodeWithText("谢谢大家").assertExists()
        assertEquals(3, app.state.replyCount(tidOf("新人报到，大家好")))
    }
}
