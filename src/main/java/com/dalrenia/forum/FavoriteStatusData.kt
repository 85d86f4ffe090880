/*
 * Favorite-status payload holding a single flag, false by default.
 */
package com.dalrenia.forum

data class FavoriteStatusData(
    val favorite: Boolean = false
)
