/*
 * The block-list payload: a blocked flag and a list of integer user ids, both defaulted.
 */
package com.dalrenia.forum

import androidx.annotation.Keep

@Keep
data class BlockUsersData(
    val blocked: Boolean = false,
    val list: List<Int> = emptyList()
)
