package com.dalrenia.forum

// ============ 我的回复API ============
data class MyRepliesResponse(
    val code: Int,
    val message: String?,
    val data: MyRepliesData?
)
