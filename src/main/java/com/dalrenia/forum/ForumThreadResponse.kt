/*
 * Reply envelope holding a numeric code, an optional message and optional thread data.
 */
package com.dalrenia.forum

data class ForumThreadResponse(
    val code: Int,
    val message: String?,
    val data: ForumThreadData?
)
