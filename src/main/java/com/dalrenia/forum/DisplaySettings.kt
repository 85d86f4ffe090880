/*
 * Holds the app's display preferences as Compose state, so UI that reads them recomposes when they
 * change, and mirrors them to private shared preferences. init must run first: it keeps the
 * application context and loads saved values, and update calls made before it change only the
 * in-memory state. Each update normalizes its input, sets the state, then writes asynchronously
 * through apply.
 */
package com.dalrenia.forum

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object DisplaySettings {
    private const val PREF = "qjw_display_settings"
    private const val KEY_THEME = "theme_mode"
    private const val KEY_DATA_SAVER = "data_saver"
    private const val KEY_FONT_SCALE = "font_scale"

    var themeMode by mutableStateOf("system")
        private set

    var dataSaver by mutableStateOf(false)
        private set

    var fontScale by mutableStateOf(1f)
        private set

    private var appContext: Context? = null

    fun init(context: Context) {
        appContext = context.applicationContext
        val prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        themeMode = prefs.getString(KEY_THEME, "system") ?: "system"
        dataSaver = prefs.getBoolean(KEY_DATA_SAVER, false)
        // Stored values outside 0.85 to 1.3 are clamped, so a saved 1.5 loads as 1.3.
        fontScale = prefs.getFloat(KEY_FONT_SCALE, 1f).coerceIn(0.85f, 1.3f)
    }

    fun updateThemeMode(mode: String) {
        // An unrecognized mode, such as "auto", falls back to "system" before it is saved.
        themeMode = when (mode) {
            "light", "dark", "system" -> mode
            else -> "system"
        }
        appContext?.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            ?.edit()
            ?.putString(KEY_THEME, themeMode)
            ?.apply()
    }

    fun updateDataSaver(enabled: Boolean) {
        dataSaver = enabled
        appContext?.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            ?.edit()
            ?.putBoolean(KEY_DATA_SAVER, enabled)
            ?.apply()
    }

    fun updateFontScale(scale: Float) {
        fontScale = scale.coerceIn(0.85f, 1.3f)
        appContext?.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            ?.edit()
            ?.putFloat(KEY_FONT_SCALE, fontScale)
            ?.apply()
    }

    /**
     * Any mode other than "dark" or "light" defers to systemDark.
     */
    fun useDarkTheme(systemDark: Boolean): Boolean {
        return when (themeMode) {
            "dark" -> true
            "light" -> false
            else -> systemDark
        }
    }
}
