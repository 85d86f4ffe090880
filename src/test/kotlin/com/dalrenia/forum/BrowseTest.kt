/*
 * Robolectric UI tests for browsing: home, latest threads, boards, search and view history, plus
 * the home and board caches. Each test seeds or changes the stub ForumState, launches the app
 * through ForumApp and drives it through the compose tree, using the first scrollable node as the
 * list for scrolls and swipes. Cache tests close one ActivityScenario and start another, so what
 * the second launch shows reveals what the first kept. ContentCache and ForumCache are also read
 * directly.
 */
package com.dalrenia.forum

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeRight
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BrowseTest {
    @get:Rule(order = 0) val app = ForumApp()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    /**
     * Looks in the semantics tree, so a composed node counts even when it is scrolled out of view.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun waitGone(text: String) = compose.waitUntil(10_000) { !shows(text) }
    /**
     * Takes the first node that supports scroll-to-node, which is the screen's main list.
     */
    private fun list() = compose.onAllNodes(hasScrollToNodeAction())[0]
    private fun scrollTo(matcher: SemanticsMatcher) = list().performScrollToNode(matcher)
    /**
     * Goes through the activity's dispatcher, so the app's BackHandler handles it like a system
     * back.
     */
    private fun ActivityScenario<MainActivity>.back() = onActivity { it.onBackPressedDispatcher.onBackPressed() }
    /**
     * Each start waits for the connecting message to disappear, so the test begins on a loaded
     * screen.
     */
    private fun start(): ActivityScenario<MainActivity> = app.launchIntoApp(compose).also { waitGone("正在连接服务器") }
    private fun thread(subject: String) = app.state.threads.first { it.subject == subject }

    @Test
    fun homeShowsServerContentHidesHiddenAndAdsOpenTheirThread() {
        // The server ranks the hidden thread hottest; the app must not show it.
        repeat(3) { app.state.addReply(thread("审核中的主题"), app.state.userByName("bob")!!, "顶") }
        val scenario = start()
        compose.waitForText("论坛使用规则")
        compose.onNodeWithText("欢迎来到论坛，请友善发言，禁止广告。").assertExists()
        assertTrue(shows("分享一组风景照片")) // the banner
        list().performScrollToIndex(3) // the first ad on top, the second below it
        // The second ad's link names no thread: nothing opens.
        compose.onAllNodesWithContentDescription("广告")[1].performClick()
        // Lets any navigation settle before counting; two ads still showing means no screen was
        // pushed.
        compose.waitForIdle()
        assertEquals(2, compose.onAllNodesWithContentDescription("广告").fetchSemanticsNodes().size)
        compose.onAllNodesWithContentDescription("广告")[0].performClick()
        // The first ad opens a thread screen, which has no ads, so the count drops to zero.
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("广告").fetchSemanticsNodes().isEmpty() }
        scenario.back()
        compose.waitForText("论坛使用规则")
        scrollTo(hasText("新人报到，大家好"))
        scrollTo(hasContentDescription("缩略图")) // the newest image post
        // scrollTo throws when no item matches, so a failure proves the hidden thread is not in
        // the list.
        assertTrue(runCatching { scrollTo(hasText("审核中的主题")) }.isFailure)
    }

    @Test
    fun homeCacheIsKeptWhileVersionHoldsRefreshesOnChangeAndPullRefreshes() {
        // The first launch writes the home cache, and closing the scenario lets the next start
        // read it.
        start().also { compose.waitUntil(10_000) { ContentCache.home != null } }.close()
        val hot = app.state.addThread(1, app.state.userByName("bob")!!, "缓存之后的新主题", "新内容")
        repeat(3) { app.state.addReply(hot, app.state.userByName("alice")!!, "顶") }
        // The home version changed, so the cached home is replaced.
        start().also {
            // Three replies make the new thread the first hot entry once the cached home is
            // replaced.
            compose.waitUntil(10_000) { ContentCache.home?.data?.hot?.first()?.subject == "缓存之后的新主题" }
        }.close()
        // The notice text is not part of the version, so a cached start keeps the old one.
        app.state.postsOf(thread("论坛使用规则").tid).first().message = "新版规则"
        start()
        compose.waitForText("欢迎来到论坛，请友善发言，禁止广告。")
        // Waits 1.5 seconds and expects the new text never to appear, because the cached home is
        // shown without a reload.
        assertTrue(runCatching { compose.waitUntil(1_500) { shows("新版规则") } }.isFailure)
        list().performTouchInput { swipeDown() }
        compose.waitForText("新版规则")
        // A failed refresh keeps the home on screen and shows the error.
        app.server.stop()
        list().performTouchInput { swipeDown() }
        compose.waitForText("Failed to connect")
        compose.onNodeWithText("新版规则").assertExists()
    }

    @Test
    fun searchRefusesBlankKeywordThenShowsResultsAndQuota() {
        // alice is signed in, so the daily quota message applies to her search.
        app.signIn("alice", "alice123")
        start()
        compose.waitForText("论坛使用规则")
        compose.onNodeWithContentDescription("搜索").performClick()
        compose.onNodeWithText("搜索").performClick()
        compose.waitForText("请输入主题标题关键词")
        // A blank keyword sends nothing, so the stub records no search count.
        assertTrue(app.state.searchCounts.isEmpty())
        compose.onNodeWithText("主题标题关键词").performTextInput("入门")
        compose.onNodeWithText("搜索").performClick()
        // One search used leaves 4 for today.
        compose.waitForText("搜索完成，今日还可搜索 4 次")
        compose.onNodeWithText("本周精华：入门指南").assertExists()
        // Only threads whose title contains the keyword are listed.
        compose.onNodeWithText("闲聊 #1").assertDoesNotExist()
    }

    @Test
    fun vipSearchIsUnlimited() {
        // bob's search shows the unlimited message, which only a VIP user gets.
        app.signIn("bob", "bob123")
        start()
        compose.waitForText("论坛使用规则")
        compose.onNodeWithContentDescription("搜索").performClick()
        compose.onNodeWithText("主题标题关键词").performTextInput("闲聊 #2")
        compose.onNodeWithText("搜索").performClick()
        compose.waitForText("VIP 用户，今日搜索不限次数")
    }

    @Test
    fun latestThreadsOpenFromHomeWithoutHiddenOnes() {
        // displayorder -1 hides this thread; the other new thread stays visible as the newest.
        app.state.addThread(1, app.state.userByName("bob")!!, "刚刚隐藏的主题", "x").displayorder = -1
        app.state.addThread(2, app.state.userByName("alice")!!, "刚刚发布的主题", "y")
        val scenario = start()
        compose.waitForText("论坛使用规则")
        // The 全部 › link sits further down the home list, so it is scrolled into the tree first.
        scrollTo(hasText("全部 ›"))
        compose.onNodeWithText("全部 ›").performClick()
        compose.waitForText("刚刚发布的主题")
        compose.onNodeWithText("最新发布").assertExists()
        compose.onNodeWithText("刚刚隐藏的主题").assertDoesNotExist()
        scenario.back()
        compose.waitForText("论坛使用规则")
    }

    @Test
    fun boardsOpenABoardWithPostPermissionAndSwipeBack() {
        start()
        compose.onNodeWithText("板块").performClick()
        compose.waitForText("资源分享")
        // Opening the board tab stores three boards in ForumCache.
        assertEquals(3, ForumCache.get()!!.size)
        compose.onNodeWithText("站务公告").performClick()
        compose.waitForText("论坛使用规则")
        compose.waitForText("登录后查看是否可发帖")
        // A right swipe on the list acts as back and returns to the board list.
        list().performTouchInput { swipeRight() }
        compose.waitForText("资源分享")
        // Signs in on the main thread while the board list stays open, so the next board opens
        // with the session.
        onMain { signIn("alice", "alice123") }
        compose.onNodeWithText("站务公告").performClick()
        // alice may not post in 站务公告, while 综合讨论 shows the post button instead.
        compose.waitForText("「站务公告」仅管理员可发帖")
        compose.onNodeWithText("返回论坛").performClick()
        compose.onNodeWithText("综合讨论").performClick()
        compose.waitForText("＋发布主题")
    }

    @Test
    fun boardThreadsHideHiddenAndBlockedLoadMoreWithoutRepeatsAndSort() {
        start()
        onMain { signIn("alice", "alice123") } // loads alice's block list (the spammer)
        compose.onNodeWithText("板块").performClick()
        compose.waitForText("综合讨论")
        compose.onNodeWithText("综合讨论").performClick()
        compose.waitForText("闲聊 #24")
        // A new thread shifts the pages: page 2 now starts with page 1's last thread.
        app.state.addThread(1, app.state.userByName("bob")!!, "翻页时的新主题", "z")
        // Reaching the end of page 1 loads page 2, less the repeat.
        compose.waitUntil(20_000) { runCatching { scrollTo(hasText("已显示 27/29", substring = true)) }.isSuccess }
        scrollTo(hasText("新人报到，大家好"))
        // Neither the hidden thread nor the blocked user's ad thread appears in the loaded pages.
        assertTrue(runCatching { scrollTo(hasText("审核中的主题")) }.isFailure)
        assertTrue(runCatching { scrollTo(hasText("广告：低价出售")) }.isFailure)
        compose.onNodeWithText("热门").performClick()
        compose.waitForText("✓ 热门")
        compose.waitUntil(10_000) { runCatching { scrollTo(hasText("新人报到，大家好")) }.isSuccess } // the list keeps its scroll position
        // 精华 also appears as a tag on digest threads, so index 0 picks the sort button above them.
        compose.onAllNodesWithText("精华")[0].performClick() // the sort button, above a digest thread's tag
        compose.waitForText("本周精华：入门指南")
        // With the digest sort only digest threads remain, so the ordinary thread disappears.
        waitGone("闲聊 #24")
    }

    @Test
    fun boardCacheIsShownUntilTheBoardChanges() {
        fun openBoard(): ActivityScenario<MainActivity> = start().also {
            compose.onNodeWithText("板块").performClick()
            compose.waitForText("综合讨论")
            compose.onNodeWithText("综合讨论").performClick()
        }
        openBoard().also { compose.waitForText("闲聊 #24") }.close() // saved under the board's version
        // A name is not part of the version: the cached list keeps the old one.
        app.state.userByName("bob")!!.username = "bobby"
        // Renaming does not change the board's version, so the cached list still shows the old
        // name bob.
        openBoard().also { compose.waitForText("闲聊 #23") }.also {
            compose.onNodeWithText("bob · 回复 0 · 浏览 161").assertExists()
        }.close()
        // A new thread changes the board's version, so the next open reloads the list and shows
        // bobby.
        app.state.addThread(1, app.state.userByName("alice")!!, "改动之后的主题", "w")
        openBoard()
        compose.waitForText("bobby · 回复 0 · 浏览 161")
        list().performScrollToIndex(0) // the list kept its first item in place; the new one is above
        compose.onNodeWithText("改动之后的主题").assertExists()
    }

    @Test
    fun viewHistoryLoadsMoreAndMarksNewReplies() {
        app.signIn("alice", "alice123")
        // Records a view by user 2, alice, of every 闲聊 thread. With the welcome thread this makes
        // 25 entries, more than the first page shows.
        app.state.threads.filter { it.subject.startsWith("闲聊") }.forEach { app.state.recordView(2, it.tid) }
        val hello = thread("新人报到，大家好")
        app.state.recordView(2, hello.tid)
        start()
        // Marks the thread as seen with a value of 1 after start, and its entry is then expected
        // to show 有新回复.
        UnreadStore.markSeen(hello.tid.toString(), 1)
        compose.onNodeWithText("我的").performClick()
        compose.onNodeWithText("浏览记录").performClick()
        compose.waitForText("新人报到，大家好")
        compose.onNodeWithText("有新回复").assertExists()
        scrollTo(hasText("加载更多"))
        compose.onNodeWithText("加载更多").performClick()
        // Done once neither the load-more button nor the loading text is shown.
        compose.waitUntil(10_000) { !shows("加载更多") && !shows("加载中…") } // all 25 held
        scrollTo(hasText("闲聊 #1"))
    }

    @Test
    fun forumCacheExpiresAfterSevenDays() {
        // init with nothing saved yields null.
        ForumCache.init(app.context)
        assertNull(ForumCache.get())
        ForumCache.save(listOf(ForumItem("1", "综合讨论")))
        ForumCache.init(app.context)
        assertNotNull(ForumCache.get())
        // Moves the save time back exactly seven days, written with commit so the next init reads
        // it; by then the cache counts as expired.
        app.context.getSharedPreferences("qjw_forum_cache", 0).edit()
            .putLong("updated_at", System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000).commit()
        ForumCache.init(app.context)
        assertNull(ForumCache.get())
    }
}
