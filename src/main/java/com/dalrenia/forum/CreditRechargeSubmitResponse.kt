/*
 * Pairs a status code with the submit result of order id and amount; message and data may be null.
 */
package com.dalrenia.forum

data class CreditRechargeSubmitResponse(
    val code: Int,
    val message: String? = null,
    val data: CreditRechargeSubmitData? = null,
)
