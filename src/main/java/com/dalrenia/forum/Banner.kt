/*
 * Holds one banner entry: a thread id, a subject and an image that defaults to null.
 */
package com.dalrenia.forum

import androidx.annotation.Keep

@Keep
data class Banner(
    val tid: String?,
    val subject: String?,
    val image: String? = null
)
