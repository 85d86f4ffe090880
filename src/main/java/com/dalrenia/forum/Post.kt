package com.dalrenia.forum

// ==================== 数据类 ====================
data class Post(
    val tid: String,               // 帖子 ID
    val subject: String,           // 帖子标题
    val author: String,            // 作者
    val authorid: String? = null,  // 作者ID
    val views: Int,                // 浏览量
    val replies: Int,              // 回复数
    val displayorder: Int? = 0,    // 顺序(置顶)
    val digest: Int? = 0,          // 精华
    val image: String? = null,     // 首楼图片链接
    val dateline: Long? = null,    // 发布时间
    val lastpost: Long? = null     // 最后回复时间
)
