package com.dalrenia.forum

/** 订单后台“卡密管理”里的一条卡密；status 为 unused / used / banned。 */
data class AdminKeyItem(
    val cardKey: String = "",
    val status: String = ""
)
