/*
 * A reply with a numeric code, an optional message and an optional BuyFieldData payload.
 */
package com.dalrenia.forum

import androidx.annotation.Keep

@Keep
data class BuyFieldResponse(
    val code: Int,
    val message: String?,
    val data: BuyFieldData?
)
