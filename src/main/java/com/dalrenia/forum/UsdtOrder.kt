package com.dalrenia.forum

import com.google.gson.annotations.SerializedName

/** 我的 USDT 订单列表中的一条：VIP（purpose "vip"）或 C币充值（"credit"）。 */
data class UsdtOrder(
    @SerializedName("order_no") val tradeNo: String = "",
    val purpose: String = "",
    val title: String = "",
    @SerializedName("expected_usdt") val price: String = "",
    @SerializedName("receive_address") val walletAddress: String = "",
    val status: String = "",
    @SerializedName("expires_at") val expireTime: Long = 0
)
