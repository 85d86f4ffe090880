/*
 * Gson-mapped thread detail: ThreadResponse wraps ThreadData, whose list holds the current page's
 * Reply entries, and SerializedName maps the snake_case like_count and raw_message keys.
 * PostResult carries the tid after posting, and ParsedReplyQuote carries a quote block split out
 * of a reply.
 */
package com.dalrenia.forum

import com.google.gson.annotations.SerializedName

/** 主题详情：首楼内容、当页回复、点赞状态与可购买查看的分类信息（如联系方式）。 */
data class ThreadData(
    val subject: String,
    val author: Author,
    val dateline: Long,
    val views: Int,
    val replies: Int,                          // 回复总数
    val message: String,                       // 首楼原文（含 [img] 等代码）
    val images: List<String> = emptyList(),    // 首楼图片地址
    val list: List<Reply> = emptyList(),       // 当页回复
    val page: Int = 1,
    val liked: Boolean = false,
    @SerializedName("like_count") val likeCount: Int = 0,
    val contacts: List<CategoryInfo> = emptyList()  // value 为空表示需购买查看
)

data class Reply(
    val pid: String,
    val author: Author,
    val dateline: Long,
    val message: String,
    @SerializedName("raw_message") val rawMessage: String? = null
)

data class ThreadResponse(val code: Int, val message: String? = null, val data: ThreadData? = null)

/** 发帖、编辑成功后返回的主题编号。 */
data class PostResult(val tid: String)

/** 回复里的引用块：被引用者（可能没有）、引用的原文和回复本身。 */
data class ParsedReplyQuote(val author: String?, val quotedText: String, val replyText: String)
