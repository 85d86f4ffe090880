/*
 * Content-type function that answers null for every item it gets.
 */
package com.dalrenia.forum

object HomeItemDefaultContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
