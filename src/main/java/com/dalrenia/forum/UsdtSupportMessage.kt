/*
 * One support chat entry: sender, message text and its dateline value.
 */
package com.dalrenia.forum

data class UsdtSupportMessage(
    val sender: String = "",
    val message: String = "",
    val dateline: Long = 0
)
