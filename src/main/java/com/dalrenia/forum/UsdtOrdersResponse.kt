/*
 * Orders reply: status code, optional message, and optional order list.
 */
package com.dalrenia.forum

data class UsdtOrdersResponse(
    val code: Int,
    val message: String? = null,
    val data: UsdtOrdersData? = null
)
