/*
 * Fetches admin reports, and any exception thrown by the call becomes a failed Result instead of
 * propagating.
 */
package com.dalrenia.forum

suspend fun reportsRequest(): Result<AdminReportsResponse> = runCatching {
  ApiClient.api.getAdminReports()
}
