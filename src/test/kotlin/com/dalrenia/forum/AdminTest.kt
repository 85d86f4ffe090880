/*
 * Robolectric UI tests for the forum admin screen, run end to end. Each test seeds the stub
 * ForumState, signs in through the app, opens 管理后台 from 我的, clicks through the compose tree and
 * then checks both the screen and the stub's state. The ForumApp rule wraps the empty compose
 * rule, and launchIntoApp supplies the activity. Server replies come back asynchronously, so
 * helpers wait for enabled buttons or for state changes instead of asserting at once.
 */
package com.dalrenia.forum

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import forumstub.ForumState
import forumstub.Reply
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The forum admin screen (AdminScreen(onBack)) as an admin opens it from 我的 → 管理后台. */
@RunWith(RobolectricTestRunner::class)
class AdminTest {
    /**
     * A lower order makes this rule the outer one, so the stub is in place before the compose rule
     * and before any activity is launched.
     */
    @get:Rule(order = 0) val app = ForumApp()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private val state get() = app.state

    /**
     * Expects signIn to return null for these credentials, then waits for 退出登录 on the 我的 tab as
     * the sign that the app sees the session.
     */
    private fun signInAs(username: String, password: String) {
        app.launchIntoApp(compose)
        // The connecting message must be gone first, so the sign-in starts after the app has
        // loaded.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("正在连接服务器").fetchSemanticsNodes().isEmpty() }
        onMain { assertNull(signIn(username, password)) }
        compose.onNodeWithText("我的").performClick()
        compose.waitForText("退出登录")
    }

    /**
     * The 管理后台 entry is reached with the admin account; 运营概览 marks the screen as loaded.
     */
    private fun openAdmin() {
        signInAs("admin", "admin123")
        compose.onNodeWithText("管理后台").performScrollTo().performClick()
        compose.waitForText("运营概览")
    }

    /** Waits until the button is enabled: the previous action's response may still be on its way. */
    private fun click(text: String) {
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(text).performScrollTo().performClick()
    }

    /**
     * Takes the first match in tree order when several nodes share a label.
     */
    private fun clickFirst(text: String) = compose.onAllNodesWithText(text)[0].performScrollTo().performClick()

    /**
     * Checks state while holding its monitor, so each read runs under the same lock as any other
     * code that synchronizes on state.
     */
    private fun until(check: () -> Boolean) = compose.waitUntil(10_000) { synchronized(state) { check() } }

    /**
     * Calls newId twice, once for the id and once for the order number, so orderNo is U followed
     * by a different id. User 2 is alice in these tests, only credit orders carry 100 credits, and
     * the order is added to state at once.
     */
    private fun order(purpose: String = "vip", status: String = "pending") = ForumState.UsdtOrder(
        state.newId(), "U${state.newId()}", 2, purpose, planId = 1, creditAmount = if (purpose == "credit") 100 else 0,
        cnyAmount = 30.0, expectedUsdt = "4.23", receiveAddress = "TTestAddress", rate = 7.1, status = status
    ).also { state.usdtOrders += it }

    @Test
    fun overviewCountsComeFromTheServer() {
        val alice = state.userByName("alice")!!
        state.addThread(1, alice, "今天的新主题", "内容")
        state.reports += ForumState.Report(state.newId(), 1002, alice.uid, "广告")
        openAdmin()
        // Four members. The thread added above counts as today's, and no replies were made.
        compose.waitForText("会员 4 · 今日主题 1 · 今日回复 0")
        compose.onNodeWithText("待处理举报 1").assertExists()
    }

    @Test
    fun topicActionsChangeTheThread() {
        val tid = state.threads.first { it.subject == "新人报到，大家好" }.tid
        openAdmin()
        compose.onNodeWithText("主题编号").performTextInput(tid.toString())
        click("置顶")
        // Each click waits for its button to be enabled again, so the three actions run one after
        // another.
        until { state.thread(tid)!!.displayorder == 1 }
        click("加精")
        until { state.thread(tid)!!.digest == 1 }
        click("关闭主题")
        until { state.thread(tid)!!.closed }
    }

    @Test
    fun reportsAreIgnoredOrResolved() {
        val alice = state.userByName("alice")!!
        val reports = listOf("广告刷屏", "人身攻击").map { ForumState.Report(state.newId(), state.threads[5].tid, alice.uid, it) }
        state.reports += reports
        openAdmin()
        compose.waitForText("原因：人身攻击")
        clickFirst("忽略")
        // Ignoring one report leaves exactly one 忽略 button, and the next wait checks that before
        // the other report is resolved.
        until { reports.count { it.status == "ignored" } == 1 }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("忽略").fetchSemanticsNodes().size == 1 }
        click("处理完成")
        until { reports.count { it.status == "resolved" } == 1 }
        compose.waitForText("暂无待处理举报")
    }

    @Test
    fun usdtVipOrderIsApprovedReopenedRejectedAndRemoved() {
        val alice = state.userByName("alice")!!
        val order = order()
        openAdmin()
        compose.waitForText("订单 ${order.orderNo}")
        // The order moves to paid, back to pending, then to cancelled and finally to archived, and
        // each state shows its own label.
        click("核对到账后开通")
        until { order.status == "paid" }
        assertTrue(alice.isVip)
        compose.waitForText("已开通，不能再次审核")
        click("恢复待支付并重新审核")
        until { order.status == "pending" }
        compose.waitForText("核对到账后开通")
        clickFirst("拒绝") // the order card comes before the audit card's 拒绝
        until { order.status == "cancelled" }
        compose.waitForText("已拒绝，不能再次审核")
        click("从列表移除")
        until { order.archived }
        compose.waitForText("暂无 USDT VIP 订单")
    }

    @Test
    fun paymentMessageIsReadAndAnswered() {
        val order = order(purpose = "credit")
        order.messages += ForumState.OrderMessage("user", "我已转账，请查收")
        openAdmin()
        // A credit order built by order(purpose = "credit") shows its 100 credits.
        compose.waitForText("C币充值 100 C币")
        click("查看/回复留言")
        compose.waitForText("用户：我已转账，请查收")
        compose.onNodeWithText("回复内容").performScrollTo().performTextInput("已到账，稍后充值")
        click("发送回复")
        until { order.messages.any { it.sender == "admin" && it.message == "已到账，稍后充值" } }
        compose.waitForText("我：已到账，稍后充值")
    }

    @Test
    fun analyticsShowTodaysLaunch() {
        openAdmin()
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        // The date uses Locale.US to match the yyyy-MM-dd label, and the separator is an
        // ideographic space, U+3000. The count of 1 is the launch made by this test itself.
        compose.waitForText("$today\u3000启动 1")
    }

    @Test
    fun auditsAreApprovedOrRejected() {
        // In the stub, displayorder -2 marks a thread as awaiting audit. Approving sets it to 0,
        // and rejecting removes the thread entirely.
        val pending = state.threads.first { it.displayorder == -2 }
        val second = state.addThread(1, state.userByName("bob")!!, "第二条待审核", "内容").apply { displayorder = -2 }
        openAdmin()
        compose.waitForText("第二条待审核")
        clickFirst("通过")
        until { pending.displayorder == 0 }
        // The first pending thread must leave the list before the one remaining 拒绝 is clicked.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("审核中的主题").fetchSemanticsNodes().isEmpty() }
        click("拒绝")
        until { state.thread(second.tid) == null }
        compose.waitForText("暂无待审核主题或回复")
    }

    @Test
    fun sensitiveWordIsAddedAndDeleted() {
        openAdmin()
        compose.onNodeWithText("输入敏感词").performScrollTo().performTextInput("代刷")
        click("添加敏感词")
        until { state.sensitiveWords.any { it.word == "代刷" } }
        compose.waitForText("已添加 1 个敏感词")
        click("删除")
        until { state.sensitiveWords.isEmpty() }
        compose.waitForText("暂无敏感词")
    }

    @Test
    fun nonAdminHasNoEntryAndIsRefused() {
        signInAs("alice", "alice123")
        assertTrue(compose.onAllNodesWithText("管理后台").fetchSemanticsNodes().isEmpty())
        // Besides the hidden entry, the stats request itself is answered with 403 for a non-admin.
        assertEquals(403, onMain { statsRequest() }.getOrThrow().code)
    }

    @Test
    fun settledOrdersShowWhyTheyCannotBeReviewedAgain() {
        // Creates one order per settled status. Each must show its own reason, and none may offer
        // approval.
        order(status = "paid"); order(status = "cancelled"); order(status = "expired"); order(status = "rejected")
        openAdmin()
        for (text in listOf("已开通，不能再次审核", "已拒绝，不能再次审核", "订单已过期，不能再次审核", "订单已处理，不能再次审核")) {
            compose.waitForText(text)
        }
        assertTrue(compose.onAllNodesWithText("核对到账后开通").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun oneFailedSectionLeavesTheOthers() {
        // Only the analytics endpoint fails, with 500; the audit list and the empty statistics
        // must still appear.
        app.server.get("/api/admin/app-analytics") { Reply(mapOf("error" to "down"), 500) }
        openAdmin()
        compose.waitForText("推广统计加载失败，请更新服务器管理接口")
        compose.waitForText("审核中的主题")
        compose.onNodeWithText("暂无统计数据", substring = true).assertExists()
    }

    @Test
    fun blankSensitiveWordIsRefused() {
        openAdmin()
        compose.onNodeWithText("输入敏感词").performScrollTo().performTextInput("   ")
        // Whitespace alone counts as blank: the button stays disabled and nothing reaches the
        // stub.
        compose.onNodeWithText("添加敏感词").performScrollTo().assertIsNotEnabled()
        assertTrue(state.sensitiveWords.isEmpty())
    }
}
