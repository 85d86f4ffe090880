/*
 * Holds one page of viewed posts, defaulting to page 1 with 20 per page.
 */
package com.dalrenia.forum

data class ViewHistoryData(
    val page: Int = 1,
    val page_size: Int = 20,
    val total: Int = 0,
    val list: List<Post> = emptyList()
)
