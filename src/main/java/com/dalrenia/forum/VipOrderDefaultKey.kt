/*
 * Accepts any value and always returns null, ignoring the argument.
 */
package com.dalrenia.forum

object VipOrderDefaultKey : (Any) -> Void? {
    override operator fun invoke(it: Any): Void? {
        return null
    }
}
