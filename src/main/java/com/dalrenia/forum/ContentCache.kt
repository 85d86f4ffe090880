/*
 * Keeps the home page, forum thread lists and thread details as JSON strings in one private
 * SharedPreferences file, under the keys home, forum_<fid> and thread_<tid>. init must run first:
 * until it does, prefs is null, every read returns null and every save or clear does nothing. Home
 * and forum entries are wrapped with the version string they were saved under, while thread
 * entries are stored bare.
 */
package com.dalrenia.forum

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson

/** 首页、板块主题列表与主题详情的本地缓存，每份内容带着服务器给的版本号保存。 */
object ContentCache {
    private val gson = Gson()
    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences("qjw_content_cache", Context.MODE_PRIVATE)
    }

    // ---- 首页与板块主题列表 ----
    /** 上次保存的首页；没有或读不出时为 null。 */
    val home: CachedHome? get() = readEntry("home", CachedHome::class.java)

    fun saveHome(version: String, data: HomeData) = writeEntry("home", CachedHome(version, data))

    /** 板块第一页起的主题列表（只存“最新”排序）。 */
    fun getForum(fid: String): CachedForum? = readEntry("forum_$fid", CachedForum::class.java)

    fun saveForum(fid: String, version: String, data: ForumThreadData) = writeEntry("forum_$fid", CachedForum(version, data))

    fun clearForum(fid: String) {
        prefs?.edit()?.remove("forum_$fid")?.apply()
    }

    // ---- 主题详情 ----
    fun getThread(tid: String): ThreadData? = readEntry("thread_$tid", ThreadData::class.java)

    fun saveThread(tid: String, data: ThreadData) = writeEntry("thread_$tid", data)

    fun clearThread(tid: String) {
        prefs?.edit()?.remove("thread_$tid")?.apply()
    }

    /**
     * Returns null when prefs is unset, when the key is absent, or when Gson throws on the stored
     * text, so a corrupt entry reads the same as a missing one.
     */
    private fun <T> readEntry(key: String, type: Class<T>): T? =
        prefs?.getString(key, null)?.let { runCatching { gson.fromJson(it, type) }.getOrNull() }

    private fun writeEntry(key: String, value: Any) {
        prefs?.edit()?.putString(key, gson.toJson(value))?.apply()
    }
}
