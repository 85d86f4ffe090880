package com.dalrenia.forum

import com.google.gson.annotations.SerializedName

/** 单条 C 币充值记录 */
data class CreditRechargeOrder(
    val id: Int,
    val credits: Int,
    val amount: Double,
    val way: String,
    val status: Int,
    @SerializedName("status_text")
    val statusText: String,
    val time: Long,
)
