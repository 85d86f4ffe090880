/*
 * Keeps profiles in an in-memory map mirrored to SharedPreferences, one JSON string per uid key.
 * init must run first: it reloads the map from disk, and until then put and clear only touch
 * memory.
 */
package com.dalrenia.forum

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson

/** 用户资料缓存（按 uid），持久化在 qjw_profile_cache。回复、购买等会改变资料的操作后 clear()。 */
object ProfileCache {
    private val gson = Gson()
    private var prefs: SharedPreferences? = null
    private val profiles = mutableMapOf<String, UserProfile>()

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences("qjw_profile_cache", Context.MODE_PRIVATE)
        profiles.clear()
        // Entries that are not strings or fail to parse are skipped, so init does not fail on
        // them.
        prefs?.all?.forEach { (uid, json) ->
            runCatching { gson.fromJson(json as String, UserProfile::class.java) }.getOrNull()?.let { profiles[uid] = it }
        }
    }

    fun get(uid: String?): UserProfile? = uid?.let { profiles[it] }

    fun put(profile: UserProfile) {
        profiles[profile.userId] = profile
        prefs?.edit()?.putString(profile.userId, gson.toJson(profile))?.apply()
    }

    fun clear() {
        profiles.clear()
        prefs?.edit()?.clear()?.apply()
    }
}
