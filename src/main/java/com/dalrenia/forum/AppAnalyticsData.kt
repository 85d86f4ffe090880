/*
 * Wraps the list of per-day analytics rows, empty by default.
 */
package com.dalrenia.forum

data class AppAnalyticsData(
    val days: List<AppAnalyticsDay> = emptyList()
)
