package com.dalrenia.forum

import com.google.gson.annotations.SerializedName

/** C 币充值提交结果：订单号与金额 */
data class CreditRechargeSubmitData(
    @SerializedName("order_id")
    val orderId: Int? = null,
    val amount: Double = 0.0,
)
