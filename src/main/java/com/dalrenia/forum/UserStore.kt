/*
 * Keeps the signed-in session as Compose state mirrored into a private SharedPreferences file.
 * init loads the saved values, login sets them and also saves the current DomainManager.domain as
 * baseUrl, and logout empties the state and the file and clears ProfileCache and BlockStore. Call
 * init first: until then prefs is null, so login and logout change only the in-memory state.
 */
package com.dalrenia.forum

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 登录状态。保存在 qjw_user：token、uid、username，以及登录时的服务地址 baseUrl
 * （订单后台 AdminScreen(prefs, ...) 读的正是这份 "baseUrl" 与 "token"）。
 */
object UserStore {
    const val PREF = "qjw_user"

    private var prefs: SharedPreferences? = null

    /** Compose state, so screens recompose when the user signs in or out. */
    var token by mutableStateOf<String?>(null)
        private set
    var uid by mutableStateOf<String?>(null)
        private set
    var username by mutableStateOf<String?>(null)
        private set

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        token = prefs?.getString("token", null)
        uid = prefs?.getString("uid", null)
        username = prefs?.getString("username", null)
    }

    /**
     * Counts as signed in only when both token and uid are non-blank; username is not checked.
     */
    fun isLogin(): Boolean = !token.isNullOrBlank() && !uid.isNullOrBlank()

    fun login(token: String, uid: String, username: String) {
        this.token = token
        this.uid = uid
        this.username = username
        prefs?.edit()
            ?.putString("token", token)
            ?.putString("uid", uid)
            ?.putString("username", username)
            ?.putString("baseUrl", DomainManager.domain)
            ?.apply()
    }

    fun logout() {
        token = null
        uid = null
        username = null
        prefs?.edit()?.clear()?.apply()
        ProfileCache.clear()
        BlockStore.clear()
    }
}
