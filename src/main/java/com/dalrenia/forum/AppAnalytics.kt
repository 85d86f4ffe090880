/*
 * Sends Firebase screen and action events and keeps a per-install ID in private preferences, all
 * through one singleton that init must fill first. Until init runs, screen and action do nothing
 * and installId returns an empty string.
 */
package com.dalrenia.forum

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.UUID

object AppAnalytics {
    private var analytics: FirebaseAnalytics? = null
    private var appContext: Context? = null

    fun init(context: Context) {
        appContext = context.applicationContext
        analytics = FirebaseAnalytics.getInstance(context.applicationContext)
    }

    /** 获取安装唯一标识（32位hex，首次调用时生成并持久化） */
    fun installId(): String {
        val ctx = appContext ?: return ""
        val prefs = ctx.getSharedPreferences("qjw_analytics", Context.MODE_PRIVATE)
        var id = prefs.getString("install_id", null)
        if (id == null) {
            // Removing the dashes leaves 32 hex characters; apply() writes in the background, so
            // this call returns the new ID directly.
            id = UUID.randomUUID().toString().replace("-", "")
            prefs.edit().putString("install_id", id).apply()
        }
        return id
    }

    fun screen(name: String) {
        val fa = analytics ?: return
        val bundle = Bundle().apply {
            putString(FirebaseAnalytics.Param.SCREEN_NAME, name)
            putString(FirebaseAnalytics.Param.SCREEN_CLASS, "QianJiaoApp")
        }
        fa.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)
    }

    fun action(name: String, value: String? = null) {
        val fa = analytics ?: return
        val bundle = Bundle().apply {
            // A null value logs the event with an empty bundle.
            value?.let { putString("value", it.take(100)) }
        }
        fa.logEvent(name, bundle)
    }
}
