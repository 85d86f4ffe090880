/*
 * Response envelope whose data is a follow-user list, empty by default.
 */
package com.dalrenia.forum

data class FollowListResponse(
    val code: Int,
    val message: String? = null,
    val data: List<FollowUser> = emptyList()
)
