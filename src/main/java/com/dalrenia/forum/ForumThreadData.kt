/*
 * Gson-parsed response models for forum thread pages, the forum list and the posting-permission
 * check.
 */
package com.dalrenia.forum

/** 一个板块的一页主题；total 是板块主题总数，name 是板块名。 */
data class ForumThreadData(
    val name: String? = null,
    val page: Int = 1,
    val total: Int = 0,
    val list: List<Post> = emptyList()
)

/** 板块列表接口的返回 */
data class ForumListResponse(
    val code: Int,
    val message: String? = null,
    val data: List<ForumItem>? = null
)

/** 当前用户能否在某个板块发帖，message 是给用户看的说明。 */
data class PostPermissionResponse(
    val code: Int,
    val message: String? = null,
    val data: PostPermission? = null
)

/**
 * Because allowed defaults to false, a PostPermission built without arguments is a refusal.
 */
data class PostPermission(val allowed: Boolean = false, val message: String? = null)
