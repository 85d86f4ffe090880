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

    // ---- my content ----
    fun clearForum(fid: String) {
        prefs?.edit()?.remove("forum_$fid")?.apply()
    }
}
