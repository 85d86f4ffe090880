/*
 * Holds the order rows inside a reply's data object, defaulting to an empty list.
 */
package com.dalrenia.forum

data class AdminUsdtVipOrdersData(
    val list: List<AdminUsdtVipOrder> = emptyList()
)
