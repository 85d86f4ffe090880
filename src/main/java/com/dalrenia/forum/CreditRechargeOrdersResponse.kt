/*
 * Pairs a status code with the recharge order list; message and data may be null.
 */
package com.dalrenia.forum

data class CreditRechargeOrdersResponse(
    val code: Int,
    val message: String? = null,
    val data: CreditRechargeOrdersData? = null,
)
