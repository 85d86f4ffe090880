/*
 * Pairs ForumThreadData with the version string stored alongside it.
 */
package com.dalrenia.forum

import androidx.annotation.Keep

@Keep
data class CachedForum(
    val version: String,
    val data: ForumThreadData
)
