package com.dalrenia.forum

/**
 * Turns a list index into that order's content type, possibly null.
 */
class VipOrderContentType(val contentType: Function1<VipOrder, Any?>, val items: List<VipOrder>) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
