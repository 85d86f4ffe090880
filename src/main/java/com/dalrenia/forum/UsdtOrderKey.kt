/*
 * Turns a list index into key's result for the UsdtOrder stored there.
 */
package com.dalrenia.forum

class UsdtOrderKey(val key: (UsdtOrder) -> Any, val items: List<UsdtOrder>) : (Int) -> Any {
    override operator fun invoke(index: Int): Any {
        return key(items[index])
    }
}
