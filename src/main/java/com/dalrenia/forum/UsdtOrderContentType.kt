/*
 * Turns a list index into contentType's result for the UsdtOrder stored there.
 */
package com.dalrenia.forum

class UsdtOrderContentType(val contentType: (UsdtOrder) -> Any?, val items: List<UsdtOrder>) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
