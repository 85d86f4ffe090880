/*
 * Top-level reply for the admin order list: a code, an optional message and optional data.
 */
package com.dalrenia.forum

data class AdminUsdtVipOrdersResponse(
    val code: Int,
    val message: String? = null,
    val data: AdminUsdtVipOrdersData? = null
)
