/*
 * One page of posts; page defaults to 1, page_size to 20.
 */
package com.dalrenia.forum

data class UserPostListData(
    val page: Int = 1,
    val page_size: Int = 20,
    val total: Int = 0,
    val list: List<Post> = emptyList()
)
