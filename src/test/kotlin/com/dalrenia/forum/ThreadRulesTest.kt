/*
 * Calls the app's thread functions directly, without screens: quote splitting and text cleaning,
 * replying, buying a hidden contact field and checking post permission. connect() prepares the
 * app's stores and API client and signs in, and the suspending tests run inside onMain so their
 * network answers are delivered on the main thread. Each check compares the value the function
 * writes into its state holders with the server's state.
 */
package com.dalrenia.forum

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules under the thread jobs, through the app's own functions against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class ThreadRulesTest {
    /**
     * Only the server rule is needed, since no activity is launched.
     */
    @get:Rule val app = ForumApp()

    /** The app's stores and API pointed at the stand-in, as MainActivity leaves them after start. */
    private suspend fun connect(user: String, password: String) {
        val context: Context = ApplicationProvider.getApplicationContext()
        // Saves the server URL as the domain in the same preferences that ForumApp fills, before
        // DomainManager reads them.
        context.getSharedPreferences("qjw_domain", Context.MODE_PRIVATE).edit().putString("domain", app.server.url).commit()
        DomainManager.init(context)
        UserStore.init(context)
        ProfileCache.init(context)
        ContentCache.init(context)
        ApiClient.init()
        // A null result means the sign-in succeeded; any other value fails the test.
        assertNull(signIn(user, password))
    }

    /**
     * Throws if no thread has this subject.
     */
    private fun tidOf(subject: String) = app.state.threads.first { it.subject == subject }.tid.toString()

    @Test
    fun quoteIsSplitAndCleaned() {
        // The text mixes a quote header that carries the author, nested tags, an entity, an image,
        // a reply prefix, &nbsp; and <br/>.
        val text = "[quote][size=2][url=forum.php?pid=5][color=#999999]bob 发表于 2024-05-01 10:00[/color][/url][/size]\n" +
            "看 [b]这里[/b]&amp;那里[img]http://x/a.png[/img][/quote]\n回复 @bob：好的&nbsp;谢谢<br/>再见"
        val quote = splitReplyQuote(text)!!
        assertEquals("bob", quote.author)
        // Tags are stripped, &amp; becomes &, and the image is dropped.
        assertEquals("看 这里&那里", cleanDiscuzText(quote.quotedText))
        // The reply prefix is removed, &nbsp; becomes a space and <br/> becomes a newline.
        assertEquals("好的 谢谢\n再见", cleanDiscuzText(quote.replyText))
        // Without a header the quote has no author; without a quote there is nothing to split.
        assertNull(splitReplyQuote("[quote]旧话[/quote]新话")!!.author)
        assertNull(splitReplyQuote("没有引用"))
        // cleanDiscuzText drops a quote block as a whole.
        assertEquals("正文", cleanDiscuzText("[quote]套娃[/quote]正文"))
    }

    @Test
    fun blankReplyIsRefusedWithOrWithoutQuote() = onMain {
        connect("alice", "alice123")
        val tid = tidOf("新人报到，大家好")
        val before = app.state.posts.size
        val target = mutableStateOf<Reply?>(null)
        // Text made only of spaces counts as blank.
        val text = mutableStateOf("   ")
        val msg = mutableStateOf("")
        replyToThreadAction(tid, target, text, msg, mutableStateOf(null))
        assertEquals("回复内容不能为空", msg.value)

        // Quoting the thread's first reply still does not make blank text acceptable.
        target.value = ApiClient.api.getThread(tid).data!!.list.first()
        msg.value = ""
        replyToThreadAction(tid, target, text, msg, mutableStateOf(null))
        assertEquals("回复内容不能为空", msg.value)
        // Neither refused reply reached the server.
        assertEquals(before, app.state.posts.size)
    }

    @Test
    fun buyingWithTooFewCreditsLeavesContactHidden() = onMain {
        connect("spammer", "spam123")
        val tid = tidOf("分享一组风景照片")
        val data = mutableStateOf(ApiClient.api.getThread(tid).data)
        val contact = data.value!!.contacts.single()
        // The contact stays hidden until it is bought.
        assertNull(contact.value)
        val msg = mutableStateOf("")
        val flag = mutableStateOf(false)
        // One flag is passed in several boolean slots; only the message and the server's state are
        // checked.
        buyFieldAction(tid, contact, msg, this, null, {}, flag, data, mutableStateOf(1), flag, flag, mutableStateOf(0), flag)
        // The message gives the price (20) and the user's credits (0).
        assertEquals("积分不足：查看需要 20 积分，当前 0", msg.value)
        assertEquals(0, app.state.userByName("spammer")!!.credits)
        // Reloading the thread shows the contact is still hidden and no credits were taken.
        assertNull(ApiClient.api.getThread(tid).data!!.contacts.single().value)
    }

    @Test
    fun postPermissionDeniedText() = onMain {
        connect("spammer", "spam123")
        val allowed = mutableStateOf(true)
        val note = mutableStateOf("")
        checkPostPermission("99", allowed, note)
        assertFalse(allowed.value)
        assertEquals("板块不存在", note.value)

        checkPostPermission("1", allowed, note)
        assertFalse(allowed.value)
        // The note joins the user group, the credits and the reason for refusal.
        assertEquals("注册会员 · 积分 0 · 当前用户组不能发帖", note.value)

        // Connecting again as alice replaces spammer's session.
        connect("alice", "alice123")
        checkPostPermission("1", allowed, note)
        assertTrue(allowed.value)
        assertEquals("注册会员 · 积分 50", note.value)
        // Forum 3 refuses alice too; only the flag is checked here.
        checkPostPermission("3", allowed, note)
        assertFalse(allowed.value)
    }
}
