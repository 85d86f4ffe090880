/*
 * Loads the home screen data only when the server reports a new content version. loadHome fetches
 * the remote version and compares it with the cached one. It either starts a fetch or clears the
 * loading flag. fetchHome runs the request in the given scope and writes the result or an error
 * message into shared state. It always ends by clearing the loading flag.
 */
package com.dalrenia.forum

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun loadHome(
    cached: CachedHome?,
    setRefreshing: (Boolean) -> Unit,
    setLoading: (Boolean) -> Unit,
    setHome: (HomeData) -> Unit,
    scope: CoroutineScope,
    setError: (String) -> Unit,
) {
    try {
        // Only the version is requested here; the full home payload is fetched only if the
        // versions differ.
        val response = ApiClient.api.getContentVersion("home")
        val remoteVersion = response.data?.version
        // A non-zero code or a missing or blank version is treated as nothing to load, and no
        // error is set.
        if (response.code == 0 && !remoteVersion.isNullOrBlank()) {
            // With no cache, cached?.version is null, so any non-blank remote version triggers a
            // fetch; cached "3" against remote "4" also fetches.
            if (cached?.version != remoteVersion) {
                // HomeScreen's fetchHome, which filters the home and caches it under this version.
                fetchHome(scope, cached, setRefreshing, setError, setHome, setLoading, remoteVersion)
            } else {
                // The versions match, so the cached home stays and only the spinner stops.
                setLoading(false)
            }
        } else {
            setLoading(false)
        }
    } catch (_: Exception) {
        // Failures while checking the version are silent; only loading is cleared.
        setLoading(false)
    }
}

/**
 * Fetches the full home in a new coroutine and publishes either the data or an error message
 * through the given states.
 */
private fun fetchHome(
    scope: CoroutineScope,
    cached: CachedHome?,
    refreshing: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    homeData: MutableState<HomeData?>,
    loading: MutableState<Boolean>,
    currentVersion: String?,
    showRefreshIndicator: Boolean = false,
) {
    scope.launch {
        // The pull-to-refresh indicator is shown only when the caller asks for it.
        if (showRefreshIndicator) refreshing.value = true
        // Clears any earlier error so a stale message does not stay beside fresh data.
        errorMessage.value = null
        try {
            val response = ApiClient.api.getHome()
            if (response.code == 0) {
                homeData.value = response.data
            } else {
                // On a non-zero code, homeData is left unchanged and the server message is shown.
                errorMessage.value = response.msg
            }
        } catch (_: Exception) {
            // Any thrown exception is reported to the user as a fixed network-failure message.
            errorMessage.value = "网络请求失败"
        } finally {
            // Running in finally, this resets the indicators on success, on a server error and on
            // an exception alike.
            if (showRefreshIndicator) refreshing.value = false
            loading.value = false
        }
    }
}
