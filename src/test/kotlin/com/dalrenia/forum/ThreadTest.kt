package com.dalrenia.forum

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Sign in and out, creating a thread, and a thread's detail with its actions, from the app's start.
 * Text in dialogs is set with performTextReplacement: a focused field in a dialog window never lets
 * Robolectric's Compose go idle.
 */
@RunWith(RobolectricTestRunner::class)
class ThreadTest {
    @get:Rule(order = 0) val app = ForumApp()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private fun tidOf(subject: String) = app.state.threads.first { it.subject == subject }.tid
    private fun button(text: String) = compose.onNode(hasText(text) and hasClickAction())
    private fun buttons(text: String) = compose.onAllNodes(hasText(text) and hasClickAction())
    private fun count(text: String) = buttons(text).fetchSemanticsNodes().size
    private fun scrollTo(text: String) = compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText(text, substring = true))

    private fun launch() {
        app.launchIntoApp(compose)
        compose.waitUntil(10_000) { compose.onAllNodesWithText("正在连接服务器").fetchSemanticsNodes().isEmpty() }
    }

    private fun openBoard(name: String) {
        launch()
        compose.onNodeWithText("板块").performClick()
        compose.waitForText(name)
        compose.onNodeWithText(name).performClick()
    }

    /** From the home page, as a user opens a hot thread. */
    private fun openThread(subject: String, waitFor: String = subject) {
        launch()
        compose.waitForText("论坛使用规则")
        scrollTo(subject)
        compose.onAllNodesWithText(subject)[0].performClick()
        compose.waitForText(waitFor)
    }

    private fun signInOnScreen(user: String, password: String) {
        compose.onNode(hasSetTextAction() and hasText("用户名")).performTextInput(user)
        compose.onNode(hasSetTextAction() and hasText("密码")).performTextInput(password)
        button("登录").performClick()
    }

    @Test
    fun signInAndOut() {
        launch()
        compose.onNodeWithText("我的").performClick()
        button("登录").performClick()
        signInOnScreen("alice", "wrong")
        compose.waitForText("用户名或密码错误")
        compose.onNode(hasSetTextAction() and hasText("密码")).performTextClearance()
        compose.onNode(hasSetTextAction() and hasText("密码")).performTextInput("alice123")
        button("登录").performClick()
        compose.waitForText("退出登录")
        compose.onNodeWithText("alice").assertExists()
        assertEquals("2", UserStore.uid)
        button("退出登录").performScrollTo().performClick()
        compose.waitUntil(5_000) { count("登录") == 1 }
        assertFalse(UserStore.isLogin())
    }

    @Test
    fun createThreadFromBoard() {
        app.signIn("alice", "alice123")
        openBoard("综合讨论")
        button("＋发布主题").performClick()
        compose.waitForText("注册会员 · 积分 50")
        compose.onNode(hasSetTextAction() and hasText("标题")).performTextInput("周末约拍")
        compose.onNode(hasSetTextAction() and hasText("内容")).performTextInput("有人一起去湖边吗？")
        button("发布").performScrollTo().performClick()
        compose.waitForText("回复（0）")
        compose.onNodeWithText("有人一起去湖边吗？").assertExists()
        assertEquals(1, app.state.thread(tidOf("周末约拍"))!!.fid)
    }

    @Test
    fun threadShowsRepliesAndRepliesWithQuote() {
        app.signIn("alice", "alice123")
        openThread("新人报到，大家好", "欢迎欢迎")
        compose.onNodeWithText("欢迎新人，先看版规。").assertExists()
        // Reply to bob's reply: the new reply shows whom it answers and the quote card.
        buttons("回复")[0].performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("谢谢大家")
        button("回复并引用").performClick()
        compose.waitForText("回复（3）")
        scrollTo("alice 回复 @bob")
        compose.onNodeWithText("引用 @bob").assertExists()
        compose.onNodeWithText("谢谢大家").assertExists()
        val stored = app.state.postsOf(tidOf("新人报到，大家好")).last().message
        assertTrue(stored, Regex("""\[quote]\[color=#999999]bob 发表于 [-\d: ]+\[/color]\n欢迎欢迎\[/quote]\n回复 @bob：谢谢大家""").matches(stored))
    }

    @Test
    fun reportFavouriteAndLike() {
        app.signIn("bob", "bob123")
        openThread("新人报到，大家好")
        button("收藏").performClick()
        compose.waitForText("已收藏")
        button("赞 0").performClick()
        compose.waitForText("已赞 1")
        button("举报").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("广告")
        buttons("举报").onLast().performClick()
        compose.waitForText("举报已提交")
        val report = app.state.reports.single()
        assertEquals("广告" to tidOf("新人报到，大家好"), report.reason to report.tid)
        assertTrue(3 in app.state.likes[report.tid]!! && report.tid in app.state.favorites[3]!!)
    }

    @Test
    fun ownerDeletesOwnThreadButNotOthersReplies() {
        app.signIn("alice", "alice123")
        openThread("新人报到，大家好", "欢迎欢迎")
        assertEquals(1, count("删除")) // the thread's own; none on the replies of bob and admin
        button("删除").performClick()
        compose.waitForText("删除主题？")
        buttons("删除").onLast().performClick()
        compose.waitUntil(5_000) { count("首页") == 1 }
        assertTrue(app.state.threads.none { it.subject == "新人报到，大家好" })
    }

    @Test
    fun adminDeletesAnotherUsersReply() {
        app.signIn("admin", "admin123")
        openThread("新人报到，大家好", "欢迎欢迎")
        compose.waitUntil(5_000) { count("删除") == 3 } // the thread's and one per reply
        buttons("删除")[1].performClick()
        button("删除回复").performClick()
        compose.waitForText("回复（1）")
        assertTrue(compose.onAllNodesWithText("欢迎欢迎").fetchSemanticsNodes().isEmpty())
        assertEquals(listOf("欢迎新人，先看版规。"), app.state.postsOf(tidOf("新人报到，大家好")).drop(1).map { it.message })
    }

    @Test
    fun editRemovesAnImage() {
        app.signIn("bob", "bob123")
        openThread("分享一组风景照片")
        button("编辑").performClick()
        compose.waitUntil(5_000) { count("删除图片") == 2 }
        buttons("删除图片")[0].performClick()
        buttons("删除").onLast().performClick()
        compose.waitUntil(5_000) { count("删除图片") == 1 }
        assertEquals("周末拍的。\n[img]static/img/hill.png[/img]", app.state.postsOf(tidOf("分享一组风景照片")).first().message)
        button("保存").performClick()
        compose.waitForText("已保存")
    }

    @Test
    fun buyContactWithCredits() {
        app.signIn("alice", "alice123")
        openBoard("资源分享")
        compose.waitForText("分享一组风景照片")
        compose.onNodeWithText("分享一组风景照片").performClick()
        compose.waitForText("购买查看")
        scrollTo("购买查看")
        button("购买查看").performClick()
        compose.waitForText("购买成功，已扣除 20 积分")
        compose.waitForText("微信 bob_photo")
        assertEquals(30, app.state.userByName("alice")!!.credits)
    }

    @Test
    fun viewLimitAsksGuestsToSignInAndMembersToUpgrade() {
        app.state.guestDailyViews = 0
        app.state.memberDailyViews = 0
        openThread("新人报到，大家好", "登录后查看")
        button("登录后查看").performClick()
        signInOnScreen("alice", "alice123")
        compose.waitForText("开通 VIP，不限次数查看")
        button("去推广，提升用户等级").assertExists()
        button("开通 VIP，不限次数查看").performClick()
        compose.waitForText("我的订单")
    }
}
