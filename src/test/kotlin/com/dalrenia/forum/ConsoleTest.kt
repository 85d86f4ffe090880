package com.dalrenia.forum

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import forumstub.ForumState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ConsoleTest {
    @get:Rule(order = 0) val app = ForumApp()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private fun order(no: String, uid: Int, status: String = "pending") = ForumState.UsdtOrder(
        app.state.newId(), no, uid, "vip", planId = 1, cnyAmount = 30.0, expectedUsdt = "4.17",
        receiveAddress = "TQ7sTand1n", rate = 7.2, status = status
    )

    /** Clicks the [index]th button labelled [text], scrolled into view inside the console. */
    private fun click(text: String, index: Int = 0, scroll: Boolean = true) =
        compose.onAllNodes(hasText(text) and hasClickAction())[index].apply { if (scroll) performScrollTo() }.performClick()

    /** Signs in as admin through the app's login, then opens 订单后台 from 我的. */
    private fun openConsole(editPrefs: SharedPreferences.Editor.() -> Unit = {}) {
        app.launchIntoApp(compose)
        compose.waitUntil(10_000) { compose.onAllNodesWithText("正在连接服务器").fetchSemanticsNodes().isEmpty() }
        click("我的", scroll = false)
        click("登录")
        compose.onNodeWithText("用户名").performTextInput("admin")
        compose.onNodeWithText("密码").performTextInput("admin123")
        click("登录", scroll = false)
        compose.waitForText("订单后台")
        app.context.getSharedPreferences(UserStore.PREF, Context.MODE_PRIVATE).edit().apply(editPrefs).commit()
        click("订单后台")
    }

    private fun notifications() =
        shadowOf(app.context.getSystemService(android.app.NotificationManager::class.java)).allNotifications

    @Test
    fun ordersShowMessagesTakeARepliesAndMarkPaidGrants() {
        app.state.usdtOrders += order("U1001", uid = 2).apply { messages += ForumState.OrderMessage("user", "已转账，请查收") }
        openConsole()
        compose.waitForText("alice · VIP 套餐 #1")
        click("查看留言")
        compose.waitForText("用户：已转账，请查收")
        compose.onNodeWithText("回复内容").performScrollTo().performTextInput("已收到，稍等")
        click("发送回复")
        compose.waitForText("我：已收到，稍等")
        compose.waitForText("留言 2 条：已收到，稍等")
        click("标记已支付")
        compose.waitForText("订单 U1001 · paid")
        assertTrue(app.state.userByName("alice")!!.isVip)
        assertEquals("订单已通过，已发放", ShadowToast.getTextOfLatestToast())
    }
}
