/*
 * Fetches admin stats, with success carrying the response and any throw captured as a failure.
 */
package com.dalrenia.forum

suspend fun statsRequest(): Result<AdminStatsResponse> = runCatching {
  ApiClient.api.getAdminStats()
}
