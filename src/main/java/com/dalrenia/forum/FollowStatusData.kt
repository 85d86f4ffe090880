/*
 * Follow-status payload: following flag plus follower and following counts, zero-defaulted.
 */
package com.dalrenia.forum

data class FollowStatusData(
    val following: Boolean = false,
    val followers: Int = 0,
    val following_count: Int = 0
)
