/*
 * Describes one VIP order: its plan name, amount, pay way, numeric status with display text, and
 * time.
 */
package com.dalrenia.forum

import com.google.gson.annotations.SerializedName

data class VipOrder(
    val id: Int,
    @SerializedName("plan_name")
    val planName: String,
    val amount: Int,
    val way: String,
    val status: Int,
    @SerializedName("status_text")
    val statusText: String,
    val time: Long
)
