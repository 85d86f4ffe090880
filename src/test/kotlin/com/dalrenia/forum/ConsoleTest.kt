/*
 * Robolectric UI tests for the order console, reached as 订单后台 from 我的 after an admin login. They
 * cover orders, polling notifications, user management, posts, card keys and upgrade settings.
 * openConsole logs in through the login form and can edit the preferences under UserStore.PREF
 * just before opening the console, which lets a test blank the token or the base URL. Checks
 * combine on-screen text with the stub ForumState and Robolectric's toast and notification
 * shadows, and the compose main clock drives polling.
 */
package com.dalrenia.forum

import android.app.Notification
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
import forumstub.ForumState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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

    /**
     * Unlike the AdminTest helper, this only builds the order; each test adds it to usdtOrders
     * itself.
     */
    private fun order(no: String, uid: Int, status: String = "pending") = ForumState.UsdtOrder(
        app.state.newId(), no, uid, "vip", planId = 1, cnyAmount = 30.0, expectedUsdt = "4.17",
        receiveAddress = "TQ7sTand1n", rate = 7.2, status = status
    )

    /** Clicks the [index]th button labelled [text], scrolled into view inside the console. */
    private fun click(text: String, index: Int = 0, scroll: Boolean = true) =
        compose.onAllNodes(hasText(text) and hasClickAction())[index].apply { if (scroll) performScrollTo() }.performClick()

    /** Signs in as admin through the app's login, then opens 订单后台 from 我的. */
    private fun openConsole(editPrefs: SharedPreferences.Editor.() -> Unit = {}) =
        app.launchIntoApp(compose).also {
            compose.waitUntil(10_000) { gone("正在连接服务器") }
            // click matches only clickable nodes, skipping plain text with the same label.
            // Scrolling is turned off for the 我的 tab and for the login form's submit button.
            click("我的", scroll = false)
            // The first 登录 opens the login form, and the second submits it once the fields are
            // filled.
            click("登录")
            compose.onNodeWithText("用户名").performTextInput("admin")
            compose.onNodeWithText("密码").performTextInput("admin123")
            click("登录", scroll = false)
            // 订单后台 appearing on 我的 shows that the admin session took effect.
            compose.waitForText("订单后台")
            openFromMe(editPrefs)
        }

    private fun openFromMe(editPrefs: SharedPreferences.Editor.() -> Unit) {
        // The edits are written with commit before the click, so the console reads the changed
        // values when it opens.
        app.context.getSharedPreferences(UserStore.PREF, Context.MODE_PRIVATE).edit().apply(editPrefs).commit()
        click("订单后台")
    }

    /** Waits for [condition] on state outside the UI, letting the app's main thread run meanwhile. */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); condition() }

    /**
     * Matches substrings, so partial labels such as 加载中 count too.
     */
    private fun gone(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()

    private fun notifications() =
        shadowOf(app.context.getSystemService(android.app.NotificationManager::class.java)).allNotifications

    @Test
    fun ordersShowMessagesTakeAReplyAndMarkPaidGrants() {
        app.state.usdtOrders += order("U1001", uid = 2).apply { messages += ForumState.OrderMessage("user", "已转账，请查收") }
        openConsole()
        // The order of uid 2 is listed under alice with VIP plan 1.
        compose.waitForText("alice · VIP 套餐 #1")
        click("查看留言")
        compose.waitForText("用户：已转账，请查收")
        compose.onNodeWithText("回复内容").performScrollTo().performTextInput("已收到，稍等")
        click("发送回复")
        compose.waitForText("我：已收到，稍等")
        // The message count is now 2, the user's message plus the reply, and the latest one is
        // previewed.
        compose.waitForText("留言 2 条：已收到，稍等")
        click("标记已支付")
        compose.waitForText("订单 U1001 · paid")
        assertTrue(app.state.userByName("alice")!!.isVip)
        // Marking the order paid grants VIP and confirms it with this toast.
        assertEquals("订单已通过，已发放", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pollingNotifiesOnlyWhenAPendingOrderIsPaid() {
        val pending = order("U2001", uid = 2)
        app.state.usdtOrders += pending
        openConsole()
        compose.waitForText("订单 U2001 · pending")
        // An order that turns up already paid was never pending here: no notification.
        app.state.usdtOrders += order("U2002", uid = 3, status = "paid")
        // Advancing the clock by 5 seconds lets the poll loop run a load.
        compose.mainClock.advanceTimeBy(5_000)
        compose.waitForText("订单 U2002 · paid")
        assertTrue(notifications().isEmpty())
        // Paused, the loop skips its load.
        click("暂停刷新")
        pending.status = "paid"
        compose.mainClock.advanceTimeBy(5_000)
        // While paused, no loading text appears and the old status stays on screen, although the
        // stub now holds paid.
        assertTrue(gone("加载中"))
        compose.onNodeWithText("订单 U2001 · pending").assertExists()
        click("继续刷新")
        compose.mainClock.advanceTimeBy(5_000)
        // After resuming, U2001 goes from pending to paid, which yields exactly one notification
        // with this title.
        compose.waitForText("订单 U2001 · paid")
        assertEquals("订单状态已更新", notifications().single().extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    }

    @Test
    fun usersAreToggledAndGrantedVip() {
        openConsole()
        compose.waitForText("spammer #4")
        val (alice, bob, spammer) = listOf("alice", "bob", "spammer").map { app.state.userByName(it)!! }
        click("设为管理员") // alice: users are listed by uid, admin first
        // Two 取消管理员 buttons now exist: one for admin and one for alice.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("取消管理员").fetchSemanticsNodes().size == 2 }
        assertTrue(alice.isAdmin)
        // Index 3 is spammer, the fourth user by uid; afterwards exactly one 启用 button exists.
        click("停用", 3)
        compose.waitUntil(10_000) { compose.onAllNodesWithText("启用").fetchSemanticsNodes().size == 1 }
        assertFalse(spammer.enabled)
        // Only one 取消 VIP button is shown, bob's, and it disappears once his VIP is removed.
        click("取消 VIP")
        compose.waitUntil(10_000) { gone("取消 VIP") }
        assertFalse(bob.isVip)
        compose.onNodeWithText("用户 ID").performScrollTo().performTextInput("2")
        // Sets the days field to 7; user 2 is alice, as the toast confirms.
        compose.onNodeWithText("天数").performTextReplacement("7")
        click("开通")
        waitFor { ShadowToast.getTextOfLatestToast() == "已为 alice 开通 VIP 7 天" }
        assertTrue(alice.isVip)
    }

    @Test
    fun passwordResetUserDeletedAndSearched() {
        openConsole()
        compose.waitForText("spammer #4")
        val alice = app.state.userByName("alice")!!
        // Index 1 is alice's button, after admin's.
        click("重置密码", 1)
        waitFor { alice.password != "alice123" }
        // The temporary password on screen matches the one the stub now stores for alice.
        compose.waitForText("临时密码：${alice.password}")
        // Deleting asks for confirmation first; index 3 is spammer.
        click("删除用户", 3)
        click("确认删除")
        compose.waitUntil(10_000) { gone("spammer #4") }
        assertNull(app.state.userByName("spammer"))
        compose.onNodeWithText("搜索用户").performScrollTo().performTextInput("bo")
        click("搜索")
        // Searching for bo leaves only bob, and alice's entry disappears.
        compose.waitUntil(10_000) { gone("alice #2") }
        compose.onNodeWithText("bob #3").assertExists()
    }

    @Test
    fun postsAreDeletedAndKeysBanned() {
        openConsole()
        // The newest thread by dateline is 闲聊 #24, listed together with admin's reply to it.
        val newest = app.state.threads.maxBy { it.dateline }
        compose.waitForText("#${newest.tid} 闲聊 #24")
        compose.waitForText("admin（#${newest.tid}）：回复闲聊 #24")
        // After confirmation, both the thread's line and the reply's line disappear, and the stub
        // no longer holds the thread.
        click("删除")
        click("确认删除")
        compose.waitUntil(10_000) { gone("回复闲聊 #24") && gone("#${newest.tid} 闲聊") }
        assertNull(app.state.thread(newest.tid))
        click("卡密管理")
        compose.waitForText("VIP30-7K2M-Q9XA · unused")
        // Banning is confirmed in a dialog, after which both the list and the stub's first card
        // key show banned.
        click("封禁")
        click("确认封禁")
        compose.waitForText("VIP30-7K2M-Q9XA · banned")
        assertEquals("banned", app.state.console.cardKeys.first().status)
    }

    @Test
    fun upgradeSettingsSaveClearAndImportHonourDryRunAndOverwrite() {
        openConsole()
        click("整合包升级")
        compose.waitForText("配置已读取")
        val settings = app.state.console.upgradeSettings
        compose.onNodeWithText("VIP 每天价格（元）").performScrollTo().performTextReplacement("2")
        // Saving writes the string 2 under vipRmbPerDay.
        click("保存")
        compose.waitForText("已保存")
        assertEquals("2", settings["vipRmbPerDay"])
        // 清空 sends every field as null, though the fields still hold values.
        click("清空")
        compose.waitForText("已清空当前收款与兑换默认字段")
        assertTrue(settings.values.all { it == null })
        compose.onNodeWithText("导入内容").performScrollTo()
            .performTextInput("""{"vipRmbPerDay":"3","wechatQrUrl":"https://pay.example/wx.png"}""")
        // The preview counts two keys from the JSON and writes nothing.
        click("预览")
        compose.waitForText("预览：将写入 2 项")
        click("执行") // still a dry run
        compose.waitForText("试运行：将写入 2 项")
        assertTrue(settings.values.all { it == null })
        // Clicking 试运行 turns the dry run off, so the next 执行 writes.
        click("试运行")
        click("执行")
        compose.waitForText("已导入 2 项")
        assertEquals("3", settings["vipRmbPerDay"])
        compose.onNodeWithText("导入内容").performTextReplacement("""{"vipRmbPerDay":"5"}""")
        click("执行")
        // vipRmbPerDay already holds 3, so without overwrite it is skipped.
        compose.waitForText("已导入 0 项，跳过已有 1 项")
        // With 覆盖已有 turned on, the same import replaces the value with 5.
        click("覆盖已有")
        click("执行")
        compose.waitForText("已导入 1 项")
        assertEquals("5", settings["vipRmbPerDay"])
    }

    @Test
    fun configTextsAreSavedAndAdvancedConfigShown() {
        openConsole()
        // The advanced config text appears on the console's first page, before the upgrade tab is
        // opened.
        compose.waitForText("\"orderExpireMinutes\"")
        click("整合包升级")
        compose.waitForText("gemini-1.5-flash")
        val voice = """{"provider":"gemini","model":"gemini-2.0"}"""
        compose.onNodeWithText("语音转文字配置").performScrollTo().performTextReplacement(voice)
        click("保存语音配置")
        // The saved voice config reaches the stub unchanged.
        compose.waitForText("语音转文字配置已保存到 gemini.json")
        assertEquals(voice, app.state.console.voiceConfig)
        compose.onNodeWithText("升级配置").performScrollTo().performTextReplacement("""{"versionCode":18}""")
        click("保存升级配置")
        compose.waitForText("升级配置已保存")
        assertEquals("""{"versionCode":18}""", app.state.console.upgradeConfig)
    }

    @Test
    fun blankTokenOrBaseUrlLoadsNothing() {
        app.state.usdtOrders += order("U3001", uid = 2)
        // With a blank token, orders stay empty and neither 配置已读取 nor a login prompt appears,
        // while the upgrade page still reads its config.
        val scenario = openConsole { putString("token", "") }
        click("整合包升级")
        compose.waitForText("versionCode") // read with the base URL alone
        compose.onNodeWithText("暂无订单").assertExists()
        assertTrue(gone("配置已读取") && gone("请先登录"))
        // A blank base URL: not even a request is built.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // Blanks the base URL and takes the last key of the stub's sessions as the token.
        openFromMe { putString("baseUrl", "").putString("token", app.state.sessions.keys.last()) }
        compose.waitForText("暂无订单")
        // Neither an error nor config text appears: with no base URL, nothing is loaded.
        assertTrue(gone("加载管理后台失败") && gone("versionCode"))
    }
}
