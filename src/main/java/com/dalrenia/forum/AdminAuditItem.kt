/*
 * Holds one audit entry: id, tid and type are required, while pid and dateline default to 0 and
 * subject and author to empty.
 */
package com.dalrenia.forum

data class AdminAuditItem(
    val id: Int,
    val tid: Int,
    val pid: Int = 0,
    val type: String,
    val subject: String = "",
    val author: String = "",
    val dateline: Long = 0
)
