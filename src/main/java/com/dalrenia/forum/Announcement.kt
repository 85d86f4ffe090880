/*
 * Holds an announcement's subject and message, either of which may be null.
 */
package com.dalrenia.forum

data class Announcement(
    val subject: String?,  // 可能为空
    val message: String?   // 可能为空
)
