package com.dalrenia.forum

/** 我的回复中的一条：所在主题的 tid 与标题、回复的 pid 与内容，dateline 为秒。 */
data class MyReplyItem(
    val tid: String,
    val pid: String,
    val subject: String? = null,
    val message: String? = null,
    val dateline: Long? = null
)
