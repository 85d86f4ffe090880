/*
 * Carries a list of USDT orders, defaulting to an empty list.
 */
package com.dalrenia.forum

data class UsdtOrdersData(
    val list: List<UsdtOrder> = emptyList()
)
