/*
 * Stores the last-seen reply count per thread id in SharedPreferences. init must run first; until
 * then markSeen does nothing and hasNewReplies returns false.
 */
package com.dalrenia.forum

import android.content.Context
import android.content.SharedPreferences

/** 每个主题上次查看时的回复数，用来提示浏览记录里有新回复的主题。 */
object UnreadStore {
    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences("qjw_unread", Context.MODE_PRIVATE)
    }

    /** 打开主题时记下当时的回复数。 */
    fun markSeen(tid: String, replies: Int) {
        prefs?.edit()?.putInt(tid, replies)?.apply()
    }

    /** 看过且之后又有新回复时为 true；没看过的主题不算。 */
    fun hasNewReplies(tid: String, replies: Int): Boolean {
        // -1 marks an unseen thread: seen 3 and now 5 gives true, while a never-opened thread
        // gives false.
        val seen = prefs?.getInt(tid, -1) ?: -1
        return seen >= 0 && replies > seen
    }
}
