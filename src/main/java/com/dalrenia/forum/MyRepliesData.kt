/*
 * One page of reply items plus the total count; either may be null.
 */
package com.dalrenia.forum

data class MyRepliesData(
    val total: Int?,
    val list: List<MyReplyItem>?
)
