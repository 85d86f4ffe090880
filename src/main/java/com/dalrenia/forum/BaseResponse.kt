/*
 * A reply holding a numeric code, an optional message and an optional PostResult payload.
 */
package com.dalrenia.forum

import androidx.annotation.Keep

@Keep
data class BaseResponse(
    val code: Int,
    val message: String?,
    val data: PostResult?
)
