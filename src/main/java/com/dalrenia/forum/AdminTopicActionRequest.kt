package com.dalrenia.forum

/**
 * Body of a topic action: the thread id as typed and the action (pin, unpin, feature, unfeature,
 * close, reopen).
 */
data class AdminTopicActionRequest(
    val tid: String,
    val action: String
)
