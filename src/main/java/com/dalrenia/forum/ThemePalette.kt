/*
 * Takes the accent and danger colors from the current MaterialTheme colorScheme, so callers follow
 * theme changes on recomposition.
 */
package com.dalrenia.forum

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** 当前主题下界面用到的颜色。 */
data class ThemePalette(val accent: Color, val danger: Color)

@Composable
fun rememberThemePalette(): ThemePalette {
    val colors = MaterialTheme.colorScheme
    return ThemePalette(accent = colors.primary, danger = colors.error)
}
