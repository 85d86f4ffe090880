/*
 * Keys index i by key(items[i]); the index itself is not passed.
 */
package com.dalrenia.forum

class HomeItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
