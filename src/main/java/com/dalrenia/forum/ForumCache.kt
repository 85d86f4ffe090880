/*
 * Caches the forum list in memory and in private shared preferences as JSON with a save timestamp,
 * and get serves it only while it is non-empty and under seven days old. init must run first to
 * bind the application context and load stored values; before that, save and clear change only
 * memory.
 */
package com.dalrenia.forum

import android.content.Context

import com.google.gson.Gson

object ForumCache {
    private const val PREF_NAME = "qjw_forum_cache"
    private const val KEY_FORUMS = "forums"
    private const val KEY_UPDATED_AT = "updated_at"
    private const val TTL_MILLIS = 7L * 24 * 60 * 60 * 1000

    private val gson = Gson()
    private var context: Context? = null
    private var forums: List<ForumItem>? = null
    private var updatedAt: Long = 0

    fun init(ctx: Context) {
        context = ctx.applicationContext
        val prefs = context?.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE) ?: return
        updatedAt = prefs.getLong(KEY_UPDATED_AT, 0L)
        forums = runCatching {
            // Parse failures are swallowed by runCatching, leaving forums null.
            gson.fromJson(prefs.getString(KEY_FORUMS, ""), Array<ForumItem>::class.java)?.toList()
        }.getOrNull()
    }

    fun get(): List<ForumItem>? {
        val current = forums ?: return null
        if (current.isEmpty()) return null
        if (System.currentTimeMillis() - updatedAt >= TTL_MILLIS) return null
        return current
    }

    fun save(value: List<ForumItem>) {
        // Empty lists are ignored, keeping any previously cached forums.
        if (value.isEmpty()) return
        forums = value
        updatedAt = System.currentTimeMillis()
        context?.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            ?.edit()
            ?.putString(KEY_FORUMS, gson.toJson(value))
            ?.putLong(KEY_UPDATED_AT, updatedAt)
            ?.apply()
    }

    fun clear() {
        forums = null
        updatedAt = 0L
        context?.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            ?.edit()
            ?.clear()
            ?.apply()
    }
}
