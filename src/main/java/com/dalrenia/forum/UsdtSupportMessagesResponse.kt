/*
 * Support reply: status code, optional message and support message list.
 */
package com.dalrenia.forum

data class UsdtSupportMessagesResponse(
    val code: Int,
    val message: String? = null,
    val data: UsdtSupportMessagesData? = null
)
