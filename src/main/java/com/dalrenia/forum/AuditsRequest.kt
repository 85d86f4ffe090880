/*
 * Fetches admin audit items, wrapping the response or any thrown Throwable in a Result.
 */
package com.dalrenia.forum

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.auditsRequest(): Result<AdminAuditsResponse> =
    try {
        Result.success(ApiClient.api.getAdminAudits())
    } catch (exception: Throwable) {
        Result.failure(exception)
    }
