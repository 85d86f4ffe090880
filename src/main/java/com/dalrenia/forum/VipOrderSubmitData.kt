/*
 * Holds the result of submitting a VIP order: an optional order id and an instant flag.
 */
package com.dalrenia.forum

import com.google.gson.annotations.SerializedName

data class VipOrderSubmitData(
    @SerializedName("order_id")
    val orderId: Int? = null,
    val instant: Boolean = false
)
