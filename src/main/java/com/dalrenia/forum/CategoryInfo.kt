/*
 * Describes one category option: a nullable option id, a title and a value.
 */
package com.dalrenia.forum

import androidx.annotation.Keep

@Keep
data class CategoryInfo(
    val optionid: Int?,
    val title: String?,
    val value: String?
)
