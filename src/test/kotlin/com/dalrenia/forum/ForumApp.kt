package com.dalrenia.forum

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.util.Log
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import forumstub.ForumServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Test rule: starts the forum server stand-in on a free port and points the app's config setting
 * at it; launch() then starts MainActivity as the launcher does.
 */
class ForumApp : ExternalResource() {
    val server = ForumServer()
    val state get() = server.state
    private var scenario: ActivityScenario<MainActivity>? = null
    val context: Context get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        // firebase-analytics reads its log level once, when first started in this JVM.
        ShadowLog.setLoggable("FA", Log.VERBOSE)
        server.start()
        context.getSharedPreferences("qjw_domain", Context.MODE_PRIVATE).edit()
            .putString(DomainManager.KEY_CONFIG_URL, server.url + "app/config").commit()
    }

    override fun after() {
        scenario?.close()
        server.stop()
    }

    /** Signs in as the app's sign-in would leave it, with a session the server knows. */
    fun signIn(username: String, password: String) {
        val token = requireNotNull(state.login(username, password)) { "bad test credentials" }
        val user = state.userByName(username)!!
        context.getSharedPreferences(UserStore.PREF, Context.MODE_PRIVATE).edit()
            .putString("token", token).putString("uid", user.uid.toString())
            .putString("username", user.username).putString("baseUrl", server.url).commit()
    }

    fun launch(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { scenario = it }

    /** Launches with this release's notes already seen and waits until AppNav shows (the 我的 tab). */
    fun launchIntoApp(compose: ComposeTestRule): ActivityScenario<MainActivity> {
        context.getSharedPreferences("qjw_release_notes", Context.MODE_PRIVATE).edit()
            .putString("last_seen_release", "profile_and_moderation_update_2_1_3").commit()
        return launch().also { compose.waitForText("我的") }
    }
}

/**
 * Runs a suspend function of the app's as its screens do, on the main thread (where its network
 * answers come back), idling the main looper until it ends.
 */
fun <T> onMain(block: suspend CoroutineScope.() -> T): T {
    val call = CoroutineScope(Dispatchers.Main.immediate).async(block = block)
    val deadline = System.currentTimeMillis() + 20_000
    while (!call.isCompleted) {
        check(System.currentTimeMillis() < deadline) { "onMain: no answer in 20 s" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(2)
    }
    @OptIn(ExperimentalCoroutinesApi::class)
    return call.getCompleted()
}

fun ComposeTestRule.waitForText(text: String, timeoutMillis: Long = 10_000) =
    waitUntil(timeoutMillis) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/** What the activity's window shows now, as a bitmap (drawn only under GraphicsMode NATIVE). */
fun MainActivity.drawWindow(): Bitmap = window.decorView.let { view ->
    Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
}
