/*
 * Order reply pairing a status code with optional message and order.
 */
package com.dalrenia.forum

data class UsdtOrderResponse(
    val code: Int,
    val message: String? = null,
    val data: UsdtOrderData? = null
)
