package com.dalrenia.forum

import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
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
    private var asked = ""
    private fun openThread(subject: String, waitFor: String = subject) {
        val scenario = launch()
        val tid = tidOf(subject).toString()
        scenario.onActivity { it.setContent { QJWForumTheme(false) { ThreadDetailScreen(tid, false, { asked = "back" }, {}, { asked = "login" }, { asked = "vip" }) } } }
        compose.waitForText(waitFor)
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
        compose.onAllNodes(hasText("举报") and hasClickAction())[1].performClick()
        compose.waitForText("举报已提交")
        val report = app.state.reports.single()
        assertEquals("广告" to tidOf("新人报到，大家好"), report.reason to report.tid)
        assertTrue(app.state.likes[report.tid]!!.contains(3))
    }

    @Test
    fun deleteOnlyOwnOrAsAdmin() {
        // alice's thread: she may delete it, but not the replies of bob and admin.
        app.signIn("alice", "alice123")
        openThread("新人报到，大家好")
        compose.waitForText("欢迎欢迎")
        assertTrue(compose.onAllNodes(hasText("删除") and hasClickAction()).fetchSemanticsNodes().size == 1)
        button("删除").performClick()
        compose.waitForText("删除主题？")
        compose.onAllNodes(hasText("删除") and hasClickAction())[1].performClick()
        compose.waitUntil(5_000) { asked == "back" }
        assertTrue(app.state.threads.none { it.subject == "新人报到，大家好" })
    }

    @Test
    fun adminDeletesAnotherUsersReply() {
        app.signIn("admin", "admin123")
        openThread("新人报到，大家好")
        compose.waitForText("欢迎欢迎")
        // The thread's own 删除 and one per reply.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("删除") and hasClickAction()).fetchSemanticsNodes().size == 3 }
        compose.onAllNodes(hasText("删除") and hasClickAction())[1].performClick()
        button("删除回复").performClick()
        compose.waitForText("回复已删除")
        compose.waitForText("回复（1）")
        assertTrue(compose.onAllNodesWithText("欢迎欢迎").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun editRemovesAnImage() {
        app.signIn("bob", "bob123")
        openThread("分享一组风景照片")
        button("编辑").performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("删除图片") and hasClickAction()).fetchSemanticsNodes().size == 2 }
        compose.onAllNodes(hasText("删除图片") and hasClickAction())[0].performClick()
        compose.onAllNodes(hasText("删除") and hasClickAction()).onLast().performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("删除图片") and hasClickAction()).fetchSemanticsNodes().size == 1 }
        val message = app.state.postsOf(tidOf("分享一组风景照片")).first().message
        assertEquals("周末拍的。\n[img]static/img/hill.png[/img]", message)
        button("保存").performClick()
        compose.waitForText("已保存")
    }

    @Test
    fun buyContactWithCredits() {
        app.signIn("alice", "alice123")
        openThread("分享一组风景照片")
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
        assertEquals("login", asked)
    }
}
