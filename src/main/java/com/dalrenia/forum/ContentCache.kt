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

    // ---- 主题详情 ----
    fun getThread(tid: String): ThreadData? =
        prefs?.getString("thread_$tid", null)?.let { runCatching { gson.fromJson(it, ThreadData::class.java) }.getOrNull() }

    fun saveThread(tid: String, data: ThreadData) {
        prefs?.edit()?.putString("thread_$tid", gson.toJson(data))?.apply()
    }

    fun clearThread(tid: String) {
        prefs?.edit()?.remove("thread_$tid")?.apply()
    }
}
