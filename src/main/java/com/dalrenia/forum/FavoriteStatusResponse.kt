/*
 * Response envelope for favorite status: code, optional message and payload.
 */
package com.dalrenia.forum

data class FavoriteStatusResponse(
    val code: Int,
    val message: String? = null,
    val data: FavoriteStatusData? = null
)
