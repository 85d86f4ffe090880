package com.dalrenia.forum

/** 订单后台列出的一条回复：所在主题、作者与内容。 */
data class ReplyItem(
    val postId: String = "",
    val username: String = "",
    val message: String = ""
)
