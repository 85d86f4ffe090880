package com.dalrenia.forum

/**
 * Only code is required; message may be null, and data defaults to an empty list.
 */
data class SensitiveWordsResponse(
    val code: Int,
    val message: String? = null,
    val data: List<SensitiveWord> = emptyList()
)
