/*
 * Response envelope for analytics, with a numeric code and an optional message and payload.
 */
package com.dalrenia.forum

data class AppAnalyticsResponse(val code: Int, val message: String? = null, val data: AppAnalyticsData? = null)
