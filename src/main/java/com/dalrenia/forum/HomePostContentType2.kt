/*
 * Returns null as the content type for each post index i.
 */
package com.dalrenia.forum

class HomePostContentType2(
    private val items: List<Post>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = items[i].let { null }
}
