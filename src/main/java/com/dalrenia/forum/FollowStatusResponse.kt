/*
 * Response envelope wrapping a nullable follow-status payload with code and message.
 */
package com.dalrenia.forum

data class FollowStatusResponse(
    val code: Int,
    val message: String? = null,
    val data: FollowStatusData? = null
)
