/*
 * Holds the daily quota as an unlimited flag plus quota, used and remaining counts, with every
 * field defaulting to false or zero.
 */
package com.dalrenia.forum

data class DailyQuota(
    val unlimited: Boolean = false,
    val quota: Int = 0,
    val used: Int = 0,
    val remaining: Int = 0
)
