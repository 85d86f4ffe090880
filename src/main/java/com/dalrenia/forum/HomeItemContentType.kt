/*
 * Returns contentType applied to the item stored at index i.
 */
package com.dalrenia.forum

class HomeItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
