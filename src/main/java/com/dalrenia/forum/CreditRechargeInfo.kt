package com.dalrenia.forum

import com.google.gson.annotations.SerializedName

/** C 币充值信息：兑换比例、最低额度与支付方式列表 */
data class CreditRechargeInfo(
    val credit_name: String = "C币",
    val rate: Double = 1.0,
    val min: Int = 1,
    @SerializedName("min_cny")
    val minCny: Double = 68.0,
    val ways: List<VipPayWay> = emptyList(),
)
