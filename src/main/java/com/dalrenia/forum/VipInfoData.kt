/*
 * Describes the VIP membership offer: its plans, payment ways, credit name, balance and rate, and
 * benefits as text and as string rows. Gson maps the snake_case JSON keys to these fields through
 * SerializedName.
 */
package com.dalrenia.forum

import com.google.gson.annotations.SerializedName

data class VipInfoData(
    val title: String = "VIP 会员",
    val info: String = "",
    val rules: List<VipPlan> = emptyList(),
    val ways: List<VipPayWay> = emptyList(),
    @SerializedName("credit_name")
    val creditName: String = "积分",
    @SerializedName("credit_balance")
    val creditBalance: Int = 0,
    @SerializedName("credit_rate")
    val creditRate: Double = 0.0,
    val benefits: String = "",
    @SerializedName("benefit_rows")
    val benefitRows: List<List<String>> = emptyList()
)
