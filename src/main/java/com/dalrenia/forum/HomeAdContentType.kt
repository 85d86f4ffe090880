/*
 * Gives each ad index a null content type after reading items[i].
 */
package com.dalrenia.forum

class HomeAdContentType(
    private val items: List<HomeAd>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = items[i].let { null }
}
