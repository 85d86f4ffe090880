package com.dalrenia.forum

import androidx.annotation.Keep

/** 拉黑名单接口的返回 */
@Keep
data class BlockUsersResponse(
    val code: Int,
    val message: String? = null,
    val data: BlockUsersData? = null
)
