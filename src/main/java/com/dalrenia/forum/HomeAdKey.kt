/*
 * Produces the lazy-list key for index i from key(i, items[i]).
 */
package com.dalrenia.forum

class HomeAdKey(
    private val key: (Int, HomeAd) -> Any,
    private val items: List<HomeAd>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
