/*
 * Defines a light and a dark Material 3 color scheme, each overriding only primary, onPrimary,
 * background and surface, and a theme wrapper that picks one by its darkTheme flag.
 */
package com.dalrenia.forum.ui.theme

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/** 论坛主色（紫），与启动图标同色。 */
val forumAccent = Color(0xFF6A3DE8)

/**
 * forumAccent is the light primary; the dark scheme sets its own lighter primary instead.
 */
private val LightColors = lightColorScheme(
    primary = forumAccent,
    onPrimary = Color.White,
    background = Color(0xFFF6F8FC),
    surface = Color.White
)

private val DarkColors = darkColorScheme(
    primary = Color(0xFFB9A3FF),
    onPrimary = Color(0xFF2A1070),
    background = Color(0xFF121318),
    surface = Color(0xFF1B1C22)
)

/** Paints the scheme's background behind every screen, as the window's own theme is a light one. */
@Composable
fun QJWForumTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = if (darkTheme) DarkColors else LightColors) {
        // The Surface reads colorScheme inside MaterialTheme, so it gets the chosen scheme's
        // background.
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background, content = content)
    }
}
