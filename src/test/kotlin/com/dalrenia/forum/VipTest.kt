package com.dalrenia.forum

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** VIP purchase (开通 VIP) and credit recharge (C币充值), from the 我的 tab, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class VipTest {
    @get:Rule(order = 0) val app = ForumApp()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private val alice get() = app.state.userByName("alice")!!

    private fun open(entry: String, ready: String) {
        app.signIn("alice", "alice123")
        app.launchIntoApp(compose)
        compose.waitUntil(30_000) { compose.onAllNodesWithText("正在连接服务器").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("我的").performClick()
        compose.onNodeWithText(entry).performClick()
        compose.waitForText(ready, 30_000)
    }

    private fun tap(text: String) {
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
        compose.onNodeWithText(text).performClick()
    }

    /** Waits until the list holds a node with [text] (it may come with an answer) and scrolls to it. */
    private fun seeInList(text: String) = compose.waitUntil(30_000) {
        runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true)) }.isSuccess
    }

    private fun type(label: String, text: String) {
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(label))
        compose.onNodeWithText(label).performTextInput(text)
    }

    @Test
    fun vipByUsdtWithPaymentNoticeAndMessageThenByCreditsAndOrderList() {
        alice.credits = 1000
        open("开通 VIP", "选择会员套餐")
        tap("USDT（TRC20）")
        tap("创建 USDT 订单")
        seeInList("请转账 4.17 USDT")
        val order = app.state.usdtOrders.single()
        assertEquals("vip", order.purpose)
        assertEquals(1, order.planId)

        tap("我已付款")
        compose.waitUntil(30_000) { order.paidAt > 0 }
        compose.waitForText("已通知管理员核对到账", 30_000)
        assertEquals("pending", order.status)
        assertFalse(alice.isVip)
        type("留言内容", "已转账，请核对")
        tap("发送留言")
        seeInList("我：已转账，请核对")
        assertEquals("user", order.messages.single().sender)

        tap("C币支付")
        tap("C币支付 300 C币")
        compose.waitForText("VIP 已开通", 30_000)
        assertTrue(alice.isVip)
        assertEquals(700, alice.credits)
        seeInList("余额：700")

        compose.onNodeWithText("我的订单").performClick()
        seeInList("USDT VIP 订单")
        seeInList("月度 VIP")
        seeInList("价格：30")
    }

    @Test
    fun way3OpensManualPaymentAndTheOrderWaitsForTheAdmin() {
        open("开通 VIP", "选择会员套餐")
        tap("人工客服")
        compose.waitForText("添加客服微信", 30_000)
        type("付款账号", "wx_alice")
        type("交易单号", "4200001234")
        tap("提交付款凭据")
        compose.waitUntil(30_000) { app.state.manualOrders.isNotEmpty() }
        val order = app.state.manualOrders.single()
        assertEquals(0, order.status)
        assertEquals("4200001234", order.transactionNo)
        assertFalse(alice.isVip)
        seeInList("订单号：${order.id}")
    }

    @Test
    fun creditsPaymentShortOfCreditsIsRefused() {
        open("开通 VIP", "选择会员套餐")
        tap("C币支付")
        tap("C币支付 300 C币")
        compose.waitForText("C币不足", 30_000)
        assertEquals(50, alice.credits)
        assertFalse(alice.isVip)
        assertTrue(app.state.manualOrders.isEmpty())
    }

    @Test
    fun failedUsdtCallsKeepTheOrderAndTheMessageText() {
        open("开通 VIP", "选择会员套餐")
        tap("USDT（TRC20）")
        tap("创建 USDT 订单")
        seeInList("请转账 4.17 USDT")
        val first = app.state.usdtOrders.single()

        // The plan is withdrawn meanwhile: no new order, the first one stays on screen.
        app.state.plans.removeIf { it.id == 1 }
        tap("创建 USDT 订单")
        compose.waitForText("套餐不存在", 30_000)
        assertEquals(1, app.state.usdtOrders.size)
        seeInList("订单号：${first.orderNo}")

        // The order is gone from the server: the message fails and its text stays for another try.
        app.state.usdtOrders.clear()
        type("留言内容", "请尽快处理")
        tap("发送留言")
        compose.waitForText("订单不存在", 30_000)
        compose.onNodeWithText("请尽快处理", substring = true).assertExists()
    }

    @Test
    fun rechargeByManualPaymentAndByUsdtOrder() {
        open("C币充值", "选择充值数量")
        tap("500 C币")
        tap("微信支付")
        tap("去付款（¥50）")
        type("付款账号", "wx_alice")
        type("交易单号", "4200005678")
        tap("提交充值订单")
        compose.waitUntil(30_000) { app.state.manualOrders.isNotEmpty() }
        val manual = app.state.manualOrders.single()
        assertEquals("credit", manual.purpose)
        assertEquals(500, manual.credits)
        compose.waitForText("待审核", 30_000)
        assertEquals(50, alice.credits)

        compose.onNodeWithText("去充值").performClick()
        type("自定义充值数量", "1000")
        tap("USDT（TRC20）")
        tap("创建 USDT 订单（¥100）")
        seeInList("请转账 13.89 USDT")
        val usdt = app.state.usdtOrders.single()
        assertEquals("credit", usdt.purpose)
        assertEquals(1000, usdt.creditAmount)
        tap("我已付款")
        compose.waitUntil(30_000) { usdt.paidAt > 0 }
        type("留言内容", "转账完成")
        tap("发送留言")
        seeInList("我：转账完成")
        assertEquals("pending", usdt.status)
        assertEquals(50, alice.credits)

        compose.onNodeWithText("充值订单").performClick()
        seeInList("USDT 充值订单")
        seeInList("1000 C币")
    }
}
