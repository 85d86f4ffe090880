/*
 * Fetches app analytics, returning the response or any thrown Throwable as a Result instead of
 * throwing.
 */
package com.dalrenia.forum

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.analyticsRequest(): Result<AppAnalyticsResponse> =
    try {
        Result.success(ApiClient.api.getAppAnalytics())
    } catch (exception: Throwable) {
        Result.failure(exception)
    }
