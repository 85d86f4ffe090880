/*
 * Wraps VIP info with a result code, an optional message and nullable data.
 */
package com.dalrenia.forum

data class VipInfoResponse(
    val code: Int,
    val message: String? = null,
    val data: VipInfoData? = null
)
