/*
 * Checks how the app starts: the domain lookup from the config endpoint, a failed lookup and its
 * retry, entry with a cached domain, the maintenance page, a forced update, release notes shown
 * only once, and the analytics reports. Each test changes fields on app.state (configDown,
 * maintenance, latestVersion) before or during a launch and then watches the text on the start
 * screens. Tests that launch twice close the first scenario, and the saved preferences carry over
 * to the second launch.
 */
package com.dalrenia.forum

import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import forumstub.ForumState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * Order 0 has the server running and its config URL saved before the Compose rule attaches to
     * the activity.
     */
    @get:Rule(order = 0) val app = ForumApp()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @Test
    fun freshStartFetchesDomainAndEntersApp() {
        app.launchIntoApp(compose)
        compose.waitUntil(10_000) { compose.onAllNodesWithText("正在连接服务器").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("首页").assertIsDisplayed()
        // The domain the app keeps is the server URL that the config endpoint returned.
        assertEquals(app.server.url, DomainManager.domain)
    }

    @Test
    fun failedConfigShowsRetryThatWorksOnceServerAnswers() {
        // With the config endpoint failing, a first start has no domain to enter with.
        app.state.configDown = true
        app.launch()
        compose.waitForText("连接准备失败")
        // Turning the endpoint back on before tapping 重试 shows that the retry makes a fresh
        // request.
        app.state.configDown = false
        compose.onNodeWithText("重试").performClick()
        compose.waitForText("我的")
    }

    @Test
    fun cachedDomainEntersEvenWhenConfigIsDown() {
        // The first start caches the domain; launchIntoApp on the second start waits for 我的, so it
        // proves entry happens without the config endpoint.
        app.launchIntoApp(compose).close()
        app.state.configDown = true
        app.launchIntoApp(compose)
        assertEquals(app.server.url, DomainManager.domain)
    }

    @Test
    fun maintenanceMessageBlocksEntry() {
        app.state.maintenance = "今晚 22 点升级数据库"
        val first = app.launch()
        compose.waitForText("服务器维护中")
        compose.onNodeWithText("今晚 22 点升级数据库").assertIsDisplayed()
        // No 我的 tab means the app never got past the maintenance page.
        assertTrue(compose.onAllNodesWithText("我的").fetchSemanticsNodes().isEmpty())
        first.close()

        // A returning user (the domain cached by the start above) gets the same page; 重试 enters once lifted.
        app.launch()
        compose.waitForText("服务器维护中")
        compose.onNodeWithText("今晚 22 点升级数据库").assertIsDisplayed()
        app.state.maintenance = null
        compose.onNodeWithText("重试").performClick()
        compose.waitForText("我的")
    }

    @Test
    fun forcedUpdateHasNoDismissButton() {
        // force = true is what removes the dismiss choice.
        app.state.latestVersion = ForumState.Version(18, "2.2.0", "https://example.invalid/app.apk", "修复若干问题", force = true)
        app.launch()
        compose.waitForText("发现新版本 2.2.0")
        compose.onNodeWithText("更新").assertIsDisplayed()
        assertTrue(compose.onAllNodesWithText("稍后").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun releaseNotesShowOnce() {
        // Plain launch() leaves the release notes unseen, so they show.
        val first = app.launch()
        compose.waitForText("本次更新")
        compose.onNodeWithText("知道了").performClick()
        first.close()
        app.launch()
        compose.waitForText("我的")
        // Waiting for the connecting banner to go means the notes would have had time to appear
        // before absence is checked.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("正在连接服务器").fetchSemanticsNodes().isEmpty() }
        assertTrue(compose.onAllNodesWithText("本次更新").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun screenViewsGoThroughFirebaseAnalytics() {
        app.launchIntoApp(compose)
        // firebase-analytics lives once per JVM and watches only the first test's Application, so
        // in later tests it takes the screen view as one from the background; either way it got it.
        compose.waitUntil(10_000) {
            // ShadowLog records the FA tag because ForumApp made it loggable.
            ShadowLog.getLogs().any {
                it.tag == "FA" && (it.msg.contains("Logging screen view with name, class: 首页, QianJiaoApp") ||
                    it.msg.contains("Cannot log screen view event when the app is in the background"))
            }
        }
    }

    @Test
    fun launchIsReportedWithInstallId() {
        app.launchIntoApp(compose)
        val installId = app.context.getSharedPreferences("qjw_analytics", Context.MODE_PRIVATE).getString("install_id", null)
        compose.waitUntil(10_000) { app.state.launches.isNotEmpty() }
        // The install id is expected to be 32 characters long.
        assertEquals(32, installId!!.length)
        // single() fails unless exactly one launch was reported, and that report's first value
        // must be the install id.
        assertEquals(installId, app.state.launches.single().first)
    }
}
