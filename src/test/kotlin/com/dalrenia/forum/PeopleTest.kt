/*
 * Drives the app under Robolectric against the forum server that ForumApp runs, to check profiles,
 * follows, private chats, blocking, the signed-in user's own threads and replies, and the display
 * settings. Each test first seeds server data through app.state, then signs in and launches, and
 * then walks the screens with Compose finders. It checks both what the screen shows and what the
 * server's state recorded. A few tests call app functions directly through onMain rather than
 * through the screens. In these tests alice is uid 2, bob uid 3 and spammer uid 4, as the asserted
 * uid sets show.
 */
package com.dalrenia.forum

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.assert
import forumstub.PeopleState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The fixed screen size keeps the number of list rows on the first screen the same from run to
 * run, and both the thumbnail count and the scrollTo calls rely on that.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PeopleTest {
    /**
     * Order 0 makes ForumApp's before() run first, so the server is up and the config URL is saved
     * before any launch; its after() closes the scenario and stops the server.
     */
    @get:Rule(order = 0) val app = ForumApp()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    /**
     * Waits up to 10 s until no node matches the text exactly, since exact matching is the default
     * here, unlike waitForText's substring match.
     */
    private fun gone(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /**
     * Scrolls the first scrollable container on screen, so the target must live in that one; it
     * fails if the screen has none.
     */
    private fun scrollTo(text: String) = compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText(text))

    /** Opens 最新动态 from the home tab; the thumbnails on its first screen (the newest thread has an image). */
    private fun latestThumbnails(): Int {
        compose.onNodeWithText("首页").performClick()
        scrollTo("全部 ›")
        compose.onNodeWithText("全部 ›").performClick()
        // Waiting for the thread that the settings test adds means the list has loaded before the
        // count, so 0 really means no thumbnails were drawn.
        compose.waitForText("今天的晚霞")
        return compose.onAllNodesWithContentDescription("缩略图").fetchSemanticsNodes().size
    }

    /**
     * Waits out the connecting banner, so the clicks that follow reach the loaded app and not the
     * bootstrap screen.
     */
    private fun launch() = app.launchIntoApp(compose).also { gone("正在连接服务器") }

    /**
     * The entry must be visible on the 我的 page without scrolling.
     */
    private fun openMe(entry: String) {
        compose.onNodeWithText("我的").performClick()
        compose.onNodeWithText(entry).performClick()
    }

    /** From 最新动态, opens the thread [subject] and its author's profile. */
    private fun openAuthorOf(subject: String, author: String) {
        compose.onNodeWithText("首页").performClick()
        scrollTo("全部 ›")
        compose.onNodeWithText("全部 ›").performClick()
        compose.waitForText(subject)
        compose.onNodeWithText(subject).performClick()
        // The author line begins with "$author · ", so a substring match finds it; tapping it
        // opens the profile, and "TA 的主题" shows once that profile has loaded.
        compose.waitForText("$author · ")
        compose.onNodeWithText("$author · ", substring = true).performClick()
        compose.waitForText("TA 的主题")
    }

    /**
     * Adds bob's thread to forum 1 as the newest one, so 最新动态 lists it and openAuthorOf can reach
     * bob's profile from it.
     */
    private fun bobPosts() = app.state.addThread(1, app.state.userByName("bob")!!, "周末去爬山吗", "有人一起吗？")

    @Test
    fun profileShowsUserAndFollowsThenOpensAChat() {
        bobPosts()
        app.signIn("alice", "alice123")
        launch()
        openAuthorOf("周末去爬山吗", "bob")
        compose.waitForText("TA 的主题（14）") // loaded after the profile and follow counts
        compose.onNodeWithText("VIP 会员").assertExists()
        compose.onNodeWithText("关注 0 · 粉丝 0").assertExists()
        compose.onNodeWithText("周末去爬山吗").assertExists()
        // The match is exact, so it hits the button and not the "关注 0 · 粉丝 0" counts line.
        compose.onNodeWithText("关注").performClick()
        compose.waitForText("关注 0 · 粉丝 1")
        // The pair is (alice 2, bob 3): the follower comes first and the followed user second.
        assertEquals(setOf(2 to 3), app.state.people.follows)
        compose.onNodeWithText("取消关注").performClick()
        compose.waitForText("关注 0 · 粉丝 0")
        assertTrue(app.state.people.follows.isEmpty())
        compose.onNodeWithText("私信").performClick()
        compose.waitForText("私信聊天")
        // single() fails unless exactly one conversation exists, so opening the chat must create
        // it just once.
        assertEquals(setOf(2, 3), app.state.people.conversations.single().uids)
    }

    @Test
    fun chatSendsAndPollsMessages() {
        bobPosts()
        app.signIn("alice", "alice123")
        launch()
        openAuthorOf("周末去爬山吗", "bob")
        compose.onNodeWithText("私信").performClick()
        compose.waitForText("聊天页面打开时自动更新")
        // onNode needs exactly one editable field on screen, here the message box.
        compose.onNode(hasSetTextAction()).performTextInput("算我一个")
        compose.onNodeWithText("发送").performClick()
        val chat = app.state.people.conversations.single()
        // The send reaches the server asynchronously, so the test polls the server's list and not
        // the screen.
        compose.waitUntil(10_000) { chat.messages.size == 1 }
        assertEquals("算我一个", chat.messages.single().message)
        // the field is cleared (and enabled again) once the answer is in
        compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction()).assert(hasText("算我一个").not())
        // bob answers; the open chat shows it with the next poll, 8 s later.
        chat.messages += PeopleState.Message(app.state.newId(), 3, "好，周六早上见")
        // Advancing the Compose clock runs the chat's poll timer without real waiting, and
        // waitForText then covers the network answer.
        compose.mainClock.advanceTimeBy(8_000)
        compose.waitForText("好，周六早上见")
        compose.onNodeWithText("查看资料").performClick()
        compose.waitForText("VIP 会员")
    }

    @Test
    fun aRefusedSendKeepsTheTextAndSaysWhy() {
        app.signIn("spammer", "spam123")
        launch()
        openAuthorOf("闲聊 #24", "alice")
        compose.onNodeWithText("私信").performClick()
        compose.waitForText("聊天页面打开时自动更新")
        compose.onNode(hasSetTextAction()).performTextInput("低价出售，加我")
        compose.onNodeWithText("发送").performClick()
        // The message is the app's fixed prefix followed by the server's own refusal reason, which
        // friendlyPrivateMessageError passes through unchanged.
        compose.waitForText("发送失败，消息内容已保留，点击发送可重试：对方已拒收你的私信")
        compose.onNode(hasSetTextAction()).assert(hasText("低价出售，加我"))
        // The conversation exists, but the refused message was never stored.
        assertTrue(app.state.people.conversations.single().messages.isEmpty())
    }

    @Test
    fun blockingAUserHidesTheirThreads() {
        bobPosts()
        app.signIn("alice", "alice123")
        val scenario = launch()
        // The saved session's block list (alice blocked spammer) is loaded at start.
        compose.waitUntil(10_000) { BlockStore.blockedUids == setOf("4") }
        openAuthorOf("周末去爬山吗", "bob")
        compose.onNodeWithText("拉黑").performClick()
        compose.waitForText("已拉黑该用户，TA 的主题不再显示")
        // The block list now holds bob (3) as well as spammer (4), who was blocked before.
        assertEquals(setOf(3, 4), app.state.userByName("alice")!!.blocked)
        assertTrue(compose.onAllNodesWithText("周末去爬山吗").fetchSemanticsNodes().isEmpty())
        // Two back presses: the first leaves the profile and the second leaves the thread, which
        // lands on 最新动态.
        repeat(2) { scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() } }
        // Waiting for a thread that must still show proves the list has loaded; otherwise an empty
        // list would pass the absence check trivially.
        compose.waitForText("闲聊 #24")
        assertTrue(compose.onAllNodesWithText("周末去爬山吗").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun myContentPagesAndDeletesThreadsAndReplies() {
        val alice = app.state.userByName("alice")!!
        app.state.addReply(app.state.threads.first { it.subject == "闲聊 #3" }, alice, "我也来说两句")
        app.signIn("alice", "alice123")
        launch()
        openMe("我的主题与回复")
        compose.waitForText("共 14 个主题")
        // "删除" is matched exactly and the list is newest-first, so index 0 deletes the newest
        // thread, 闲聊 #24, as the next asserts confirm.
        compose.onAllNodesWithText("删除")[0].performClick()
        compose.waitForText("删除主题？")
        compose.onNodeWithText("确认删除").performClick()
        compose.waitForText("共 13 个主题")
        assertTrue(compose.onAllNodesWithText("闲聊 #24").fetchSemanticsNodes().isEmpty())
        assertNull(app.state.threads.find { it.subject == "闲聊 #24" })
        // Page 2 holds the oldest of alice's threads.
        scrollTo("加载更多")
        compose.onNodeWithText("加载更多").performClick()
        // Once the second page has loaded the button goes away, because 13 threads leave no third
        // page.
        gone("加载更多")
        scrollTo("新人报到，大家好")

        compose.onNodeWithText("我的回复").performClick()
        compose.waitForText("共 1 条回复")
        compose.onNodeWithText("回复《闲聊 #3》").assertExists()
        compose.onNodeWithText("删除回复").performClick()
        compose.waitForText("删除回复？")
        compose.onNodeWithText("确认删除").performClick()
        compose.waitForText("共 0 条回复")
        gone("我也来说两句")
        // Alice's only non-first post was the reply seeded above; first marks a thread's opening
        // post.
        assertTrue(app.state.posts.none { it.authorid == alice.uid && !it.first })
    }

    @Test
    fun deletingTheLastReplyKeepsTheCountAtZero() {
        val alice = app.state.userByName("alice")!!
        val post = app.state.addReply(app.state.threads.first(), alice, "唯一的回复")
        app.signIn("alice", "alice123")
        launch()
        // Built from the seeded post's tid and pid as strings, the same form the replies list
        // holds.
        val item = MyReplyItem(post.tid.toString(), post.pid.toString())
        val replies = mutableStateOf(listOf(item))
        // Total starts at 0 even though the list holds one item, so the asserts below show the
        // delete leaves it at 0 rather than -1.
        val total = mutableStateOf(0)
        val reloadKey = mutableStateOf(0)
        val error = mutableStateOf("")
        // onMain runs the suspend function on the main dispatcher and idles the looper until it
        // ends, because its network answer arrives there.
        onMain { removeReply(item, replies, total, reloadKey, error) }
        assertEquals("", error.value)
        assertEquals(0, total.value)
        assertEquals(emptyList<MyReplyItem>(), replies.value)
        // reloadKey goes from 0 to 1 only on a successful delete, which is why it stays 1 after
        // the refused retry.
        assertEquals(1, reloadKey.value)
        assertTrue(app.state.posts.none { it.pid == post.pid })
        // Deleting it again is refused by the server: the message shows and nothing else changes.
        onMain { removeReply(item, mutableStateOf(listOf(item)), total, reloadKey, error) }
        assertEquals("回复不存在", error.value)
        assertEquals(1, reloadKey.value)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun settingsPersistAcrossARestartAndDataSaverDropsListThumbnails() {
        // The [img] body gives the thread a thumbnail in the list.
        app.state.addThread(1, app.state.userByName("bob")!!, "今天的晚霞", "[img]static/img/sunset.png[/img]")
        val first = launch()
        // On the first launch data saver is off, so the newest thread shows its one thumbnail.
        assertEquals(1, latestThumbnails())
        first.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        openMe("显示与流量设置")
        compose.onNodeWithText("深色模式").performClick()
        compose.onNodeWithText("大").performClick()
        // The data-saver switch is the only toggleable node on this screen.
        compose.onNode(isToggleable()).performClick()
        compose.waitForText("✓ 深色模式")
        // The settings screen, opened on AppNav's stack, now paints the dark scheme's background.
        first.onActivity { it.drawWindow().run { assertEquals(0xFF121318.toInt(), getPixel(width - 1, height - 1)) } }
        // Closing the first activity leaves its saved preferences in place for the second launch.
        first.close()

        val second = launch()
        // Data saver is now on, so the same list draws no thumbnails.
        assertEquals(0, latestThumbnails())
        second.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        openMe("显示与流量设置")
        compose.onNodeWithText("✓ 深色模式").assertExists()
        compose.onNodeWithText("✓ 大").assertExists()
        compose.onNode(isToggleable()).assertIsOn()
        // The saved dark mode wins even when the system is light.
        assertTrue(DisplaySettings.useDarkTheme(systemDark = false))
        // The 大 choice is expected to give a font scale of 1.15.
        assertEquals(1.15f, DisplaySettings.fontScale)
        compose.onNodeWithText("返回").performClick()
        compose.waitForText("显示与流量设置")
    }

    @Test
    fun friendlyPrivateMessageErrorMapsRawFailures() {
        // Null or blank input gives the network message; 401 or Access Denied gives the sign-in
        // message; an HTML page or a database error gives the busy message; an exception name or
        // 81 characters of text gives the generic message; the refusal reason comes back trimmed
        // of its spaces.
        assertEquals("网络异常，请稍后重试", friendlyPrivateMessageError(null))
        assertEquals("网络异常，请稍后重试", friendlyPrivateMessageError("  "))
        assertEquals("登录状态已失效，请重新登录后再试", friendlyPrivateMessageError("HTTP 401"))
        assertEquals("登录状态已失效，请重新登录后再试", friendlyPrivateMessageError("Access Denied"))
        assertEquals("服务器暂时繁忙，请稍后重试", friendlyPrivateMessageError("<!DOCTYPE html><html><body>502</body></html>"))
        assertEquals("服务器暂时繁忙，请稍后重试", friendlyPrivateMessageError("Database Error: too many connections"))
        assertEquals("服务器返回异常，请稍后重试", friendlyPrivateMessageError("com.google.gson.stream.MalformedJsonException: x"))
        assertEquals("服务器返回异常，请稍后重试", friendlyPrivateMessageError("错".repeat(81)))
        assertEquals("对方已拒收你的私信", friendlyPrivateMessageError(" 对方已拒收你的私信 "))
    }
}
