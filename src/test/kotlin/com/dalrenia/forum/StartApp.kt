package com.dalrenia.forum

import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command (not one of the tests: surefire runs it only when named with
 * -Dtest=StartApp): starts the forum server stand-in on 127.0.0.1, launches MainActivity under
 * Robolectric pointed at it, waits until the app is past the bootstrap screen and saves what the
 * app's window shows to target/screen.png (or -Dscreen=path); a dialog open over it is not drawn.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    @get:Rule(order = 0) val app = ForumApp()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @Test
    fun start() {
        println("forum server stand-in at ${app.server.url}")
        val scenario = app.launchIntoApp(compose)
        compose.waitUntil(15_000) { compose.onAllNodesWithText("正在连接服务器").fetchSemanticsNodes().isEmpty() }
        compose.waitForIdle()
        val file = File(System.getProperty("screen") ?: "target/screen.png").absoluteFile
        file.parentFile?.mkdirs()
        scenario.onActivity { activity ->
            file.outputStream().use { activity.drawWindow().compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("screen saved to $file")
    }
}
