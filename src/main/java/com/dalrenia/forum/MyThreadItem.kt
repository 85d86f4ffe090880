/*
 * Gson-mapped types for the my-threads request: the response carries code and message, and data
 * holds the optional total and the item list.
 */
package com.dalrenia.forum

/** 我的主题中的一条，dateline 为秒。 */
data class MyThreadItem(
    val tid: String,
    val fid: Int? = null,
    val subject: String? = null,
    val replies: Int = 0,
    val views: Int = 0,
    val dateline: Long? = null
)

data class MyThreadsData(
    val total: Int?,
    val list: List<MyThreadItem>?
)

// ============ 我的主题API ============
data class MyThreadsResponse(
    val code: Int,
    val message: String?,
    val data: MyThreadsData?
)
