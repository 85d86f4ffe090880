/*
 * Pairs a status code with the recharge info; message and data may be null.
 */
package com.dalrenia.forum

data class CreditRechargeInfoResponse(
    val code: Int,
    val message: String? = null,
    val data: CreditRechargeInfo? = null,
)
