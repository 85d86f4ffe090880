/*
 * Turns a list index into contentType's result for the VipOrder stored there.
 */
package com.dalrenia.forum

class VipOrderContentType(val contentType: (VipOrder) -> Any?, val items: List<VipOrder>) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
