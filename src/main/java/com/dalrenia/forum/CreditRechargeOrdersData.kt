package com.dalrenia.forum

/** C 币充值记录列表 */
data class CreditRechargeOrdersData(
    val list: List<CreditRechargeOrder> = emptyList(),
)
