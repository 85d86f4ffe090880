package com.dalrenia.forum

/** 整合包升级的收款与兑换默认字段，保存时发送；null 表示清空该字段。 */
data class ConfigUpgradeSettingsData(
    val wechatQrUrl: String? = null,
    val alipayQrUrl: String? = null,
    val wechatCreditQrUrl: String? = null,
    val alipayCreditQrUrl: String? = null,
    val vipRmbPerDay: String? = null,
    val creditExchangeRmbAmount: String? = null,
    val creditExchangeDefaultCoins: String? = null
)

/** 读取时的同一组字段，未设置的为空字符串。 */
data class ConfigUpgradeSettings(
    val wechatQrUrl: String = "",
    val alipayQrUrl: String = "",
    val wechatCreditQrUrl: String = "",
    val alipayCreditQrUrl: String = "",
    val vipRmbPerDay: String = "",
    val creditExchangeRmbAmount: String = "",
    val creditExchangeDefaultCoins: String = ""
)
