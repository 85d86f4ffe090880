/*
 * Content-type function that returns null for every item it is given.
 */
package com.dalrenia.forum

object NullItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
