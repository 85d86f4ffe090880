package com.dalrenia.forum

/**
 * One sensitive word as the admin list shows it; new threads and replies containing it are refused.
 */
data class SensitiveWord(
    val id: Int,
    val word: String = ""
)
