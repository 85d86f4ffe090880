/*
 * Wraps view history with a result code, an optional message and nullable data.
 */
package com.dalrenia.forum

data class ViewHistoryResponse(
    val code: Int,
    val message: String? = null,
    val data: ViewHistoryData? = null
)
