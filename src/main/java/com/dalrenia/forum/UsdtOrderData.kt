/*
 * Holds one USDT payment order parsed by Gson from snake_case keys; since every field has a
 * default, keys missing from the JSON keep those defaults.
 */
package com.dalrenia.forum

import com.google.gson.annotations.SerializedName

data class UsdtOrderData(
    @SerializedName("order_id") val orderId: Int = 0,
    @SerializedName("order_no") val orderNo: String = "",
    @SerializedName("receive_address") val receiveAddress: String = "",
    val amount: String = "",
    val currency: String = "USDT",
    val network: String = "TRC20",
    @SerializedName("expires_at") val expiresAt: Long = 0,
    val rate: Double = 0.0
)
