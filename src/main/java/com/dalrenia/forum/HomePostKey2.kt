/*
 * Computes a lazy-list key by calling key(i, items[i]) for index i.
 */
package com.dalrenia.forum

class HomePostKey2(
    private val key: (Int, Post) -> Any,
    private val items: List<Post>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
