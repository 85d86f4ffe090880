/*
 * Post list reply: status code, optional message and a page of posts.
 */
package com.dalrenia.forum

data class UserPostListResponse(
    val code: Int,
    val message: String? = null,
    val data: UserPostListData? = null
)
