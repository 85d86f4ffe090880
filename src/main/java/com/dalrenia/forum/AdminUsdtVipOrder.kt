/*
 * Carries one USDT order row for the admin order list, with snake_case JSON keys mapped to Kotlin
 * properties through @SerializedName.
 */
package com.dalrenia.forum

import com.google.gson.annotations.SerializedName

/**
 * Counts, amounts and timestamps default to 0 and strings to empty, but lastMessageAt and
 * lastMessagePreview are nullable, so a row without messages can hold null there.
 */
data class AdminUsdtVipOrder(
    val id: Int,
    @SerializedName("order_no") val orderNo: String = "",
    val uid: Int,
    val username: String = "",
    val purpose: String = "vip",
    @SerializedName("plan_id") val planId: Int = 0,
    @SerializedName("credit_amount") val creditAmount: Int = 0,
    @SerializedName("cny_amount") val cnyAmount: Double = 0.0,
    @SerializedName("expected_usdt") val expectedUsdt: String = "",
    val status: String = "",
    @SerializedName("created_at") val createdAt: Long = 0,
    @SerializedName("paid_at") val paidAt: Long = 0,
    @SerializedName("last_review_action") val lastReviewAction: String = "",
    @SerializedName("last_review_note") val lastReviewNote: String = "",
    @SerializedName("last_review_at") val lastReviewAt: Long = 0,
    // 订单后台列表行上的留言摘要
    @SerializedName("message_count") val messageCount: Int = 0,
    @SerializedName("last_message_at") val lastMessageAt: Long? = null,
    @SerializedName("last_message_preview") val lastMessagePreview: String? = null
)
