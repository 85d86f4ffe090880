/*
 * Turns a list index into key's result for the VipOrder stored there.
 */
package com.dalrenia.forum

class VipOrderKey(val key: (VipOrder) -> Any, val items: List<VipOrder>) : (Int) -> Any {
    override operator fun invoke(index: Int): Any {
        return key(items[index])
    }
}
