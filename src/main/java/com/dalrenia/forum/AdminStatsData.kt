/*
 * Holds four admin dashboard counters, each defaulting to zero when the constructor omits it.
 */
package com.dalrenia.forum

data class AdminStatsData(
  val members: Int = 0,
  val threads_today: Int = 0,
  val replies_today: Int = 0,
  val pending_reports: Int = 0
)
