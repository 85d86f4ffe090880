/*
 * Holds one report: id and tid are required, while subject, username and reason default to empty
 * and dateline to 0.
 */
package com.dalrenia.forum

data class AdminReport(
    val id: Int,
    val tid: Int,
    val subject: String = "",
    val username: String = "",
    val reason: String = "",
    val dateline: Long = 0
)
