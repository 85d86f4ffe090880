/*
 * Wraps a status code with an optional message and optional stats, so callers must handle null
 * data.
 */
package com.dalrenia.forum

data class AdminStatsResponse(
  val code: Int,
  val message: String? = null,
  val data: AdminStatsData? = null
)
