package com.dalrenia.forum

/** 一个板块。 */
data class ForumItem(
    val fid: String,
    val name: String = "",
    val description: String? = null,
    val threads: Int = 0,
    val posts: Int = 0,
    val todayposts: Int = 0
)
