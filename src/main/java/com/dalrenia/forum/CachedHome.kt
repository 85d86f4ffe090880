/*
 * Pairs HomeData with the version string stored alongside it.
 */
package com.dalrenia.forum

import androidx.annotation.Keep

@Keep
data class CachedHome(
    val version: String,
    val data: HomeData
)
