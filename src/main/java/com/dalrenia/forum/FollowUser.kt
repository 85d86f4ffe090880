/*
 * One user entry in a follow list, with optional avatar and group.
 */
package com.dalrenia.forum

data class FollowUser(
    val uid: Int,
    val username: String,
    val avatar: String? = null,
    val group_name: String? = null
)
