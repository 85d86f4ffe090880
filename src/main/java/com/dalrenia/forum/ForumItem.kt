package com.dalrenia.forum

/** 一个板块；订单后台的帖子列表也用它（postId、title）。 */
data class ForumItem(
    val fid: String,
    val name: String = "",
    val description: String? = null,
    val threads: Int = 0,
    val posts: Int = 0,
    val todayposts: Int = 0,
    val postId: String = "",
    val title: String = ""
)
