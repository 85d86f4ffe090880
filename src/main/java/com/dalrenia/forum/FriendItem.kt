/*
 * One friend list entry; every field except fuid may be null.
 */
package com.dalrenia.forum

data class FriendItem(
    val fuid: String,
    val username: String?,
    val group_name: String?
)
