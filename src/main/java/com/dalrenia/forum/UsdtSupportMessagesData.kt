/*
 * Carries support chat messages as a list, empty by default.
 */
package com.dalrenia.forum

data class UsdtSupportMessagesData(
    val list: List<UsdtSupportMessage> = emptyList()
)
