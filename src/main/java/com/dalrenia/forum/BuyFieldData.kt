/*
 * Holds an optional contact string for a purchase field.
 */
package com.dalrenia.forum

import androidx.annotation.Keep

@Keep
data class BuyFieldData(
    val contact: String?
)
